/*
 * Plain minute-resolution date and time fields with no range checks.
 */
package com.solnolix.koalasdk.dataObject;

public class KTimeStamp {
    public int year;
    public int month;
    public int day;
    public int hour;
    public int minute;
}
