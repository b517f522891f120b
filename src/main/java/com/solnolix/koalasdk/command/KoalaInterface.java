/*
 * Callback contract that DataParser drives: each decoded packet type reaches its own method
 * (status, sensor samples, device time, versions, model name), plus sleep-log progress, completion
 * and error notices keyed by date.
 */
package com.solnolix.koalasdk.command;

import com.solnolix.koalasdk.dataObject.KSensorUpdate;
import com.solnolix.koalasdk.dataObject.KStatusUpdate;

public interface KoalaInterface {
    /**
     * sleepState arrives as 0 to 3 or -1, and bpm is -1 when there is no reading.
     */
    void statusUpdate(KStatusUpdate status);

    void sensorUpdate(KSensorUpdate sensor);

    void connectionStatus(int status, String description);

    void koalaTime(int year, int month, int date, int hour, int min, int sec);

    void koalaBtVersion(String version);

    void koalaMcuVersion(String version);

    void koalaModelName(String name);

    void koalaDeviceFound(String device, String address);

    void sleepLogCompleted(int year, int month, int date);

    void sleepLogUpdatePacketCount(int year, int month, int date, int count);

    void sleepLogDataError(int year, int month, int date);
}
