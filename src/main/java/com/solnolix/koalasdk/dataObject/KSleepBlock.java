/*
 * Names a sleep block by id and its start and end timestamps.
 */
package com.solnolix.koalasdk.dataObject;

public class KSleepBlock {
    public String blockId;
    public KTimeStamp startTime;
    public KTimeStamp endTime;
}
