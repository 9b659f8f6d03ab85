/*
 * AttManager whose manage does nothing with the instance id.
 */
package com.gartetia.gk.core;

public class NoneAttManager implements AttManager {

	public void manage(String instanceId) {
	}

}
