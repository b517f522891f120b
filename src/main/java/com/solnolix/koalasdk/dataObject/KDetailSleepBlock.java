/*
 * Carries one detailed sleep block: id, start and end timestamps, a record count, a 5-minute flag,
 * several Integer arrays and a fall-asleep value.
 */
package com.solnolix.koalasdk.dataObject;

public class KDetailSleepBlock {
    public String blockId;
    public KTimeStamp startTime;
    public KTimeStamp endTime;
    public Integer recordCount;
    public Boolean is5MinuteBlock;
    public Integer[] sleepState;
    public Integer[] movementCount;
    public Integer[] snoreCount;
    public Integer[] temperature;
    public Integer[] bpmValue;
    public Integer[] sleepStage;
    public Integer fallAsleepTime;
}
