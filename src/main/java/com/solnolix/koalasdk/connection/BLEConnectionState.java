/*
 * Phases of a BLE link, set and checked by BLEConnection.
 */
package com.solnolix.koalasdk.connection;

public enum BLEConnectionState {
    BLE_NOT_CONNECTED,
    BLE_CONNECTED,
    BLE_CONNECTING
}
