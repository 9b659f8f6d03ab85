/*
 * Holds one balance ID's offset and cash amounts; usedCdBalance is drawn down as records take
 * shares.
 */
package com.gartetia.gk.dp.cp;

public class Division {
	public String xxid = null;
	
	public double usedCdBalance = 0; // 使用冲抵余额
	
	public double usedCurBalance = 0; // 使用现金余额
}
