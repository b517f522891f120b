/*
 * Holds a fiber and a sound integer reading; toString prints both as name=value pairs.
 */
package com.solnolix.koalasdk.dataObject;

public class KSensorUpdate {
    public int fiber;
    public int sound;

    @Override
    public String toString() {
        return "KSensorUpdate{" +
                "fiber=" + fiber +
                ", sound=" + sound +
                '}';
    }
}
