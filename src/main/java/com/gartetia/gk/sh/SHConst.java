/*
 * Holds the bill-type codes used by the export code. SHPub.calculateExpTimeBank compares a bill
 * type, minus its last character, against avBillType and dpBillType.
 */
package com.gartetia.gk.sh;

public class SHConst{
    public final static String dwBillType="dw";
    public final static String avBillType="sq";
    public final static String avReBillType="sqzf";
    public final static String dpBillType="lyed";
    public final static String avpmBillType="tzby";
    public final static String avtzBillType="tz";
    public final static String avpmReBillType="tzbyhd";    
    public final static String avtzReBillType="tzhd"; 
    public final static String dvdwBillType="ZJ89";
    public final static String dvzhBillType="ZJ80";
}
