/*
 * Callbacks through which the simulator reports connection changes and reply bytes.
 */
package com.solnolix.koalasdk.connection;

public interface SimulatedResponse {

    void koalaConnection(boolean status);

    void dataReceived(byte []data);

}
