/*
 * Groups bpm, sleep state and temperature integers; toString renders all three as name=value pairs
 * inside braces.
 */
package com.solnolix.koalasdk.dataObject;

public class KStatusUpdate {
    public int bpm;
    public int sleepState;
    public int temperature;

    @Override
    public String toString() {
        return "KStatusUpdate{" +
                "bpm=" + bpm +
                ", sleepState=" + sleepState +
                ", temperature=" + temperature +
                '}';
    }
}
