package com.solnolix.koalasdk.dataObject;

/**
 * One state value tagged with its minute within the day.
 */
public class SleepLogState {
    public int state;
    public int minuteOfDay;
}
