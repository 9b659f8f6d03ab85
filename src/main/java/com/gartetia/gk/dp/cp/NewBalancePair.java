/*
 * Holds an id string and three double amounts, package-private, zero by default.
 */
package com.gartetia.gk.dp.cp;

public class NewBalancePair {

    String xxid = null;

    double balance = 0.0;

    double cd_balance = 0.0;

    double oldBalance = 0.0;
}
