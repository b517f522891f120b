package com.solnolix.koalasdk.connection;

public interface ConnectionListener {
    /**
     *
     * @param status 0 => Connected, 1 => Disconnected, 2 => Failed, 3 => Connecting
     * @param message error description, empty otherwise
     */
    void connectionStatus(int status, String message);

    void dataReceived(final byte[] data);

    /**
     * Called for every advertisement from a named device, so repeats are expected.
     */
    void koalaDeviceFound(String deviceName, String deviceAddress);
}
