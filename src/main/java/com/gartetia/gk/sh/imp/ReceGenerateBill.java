/*
 * Declares the public class ReceGenerateBill, which has no members.
 */
package com.gartetia.gk.sh.imp;

public class ReceGenerateBill {

}
