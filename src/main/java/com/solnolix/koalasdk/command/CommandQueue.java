/*
 * Buffers outgoing command strings: addCommand writes straight to the BLE connection when one is
 * set and not writing, otherwise appends to a list that getCommand drains oldest first, returning
 * null when empty.
 */
package com.solnolix.koalasdk.command;

import com.solnolix.koalasdk.connection.BLEConnection;

import java.util.ArrayList;
import java.util.List;

public class CommandQueue {

    List<String> data = new ArrayList<>();
    public BLEConnection bleConnection;

    public CommandQueue() {}

    public void addCommand(String command) {
        if (bleConnection != null && !bleConnection.writing) {
            bleConnection.writeData(command);
        } else {
            data.add(command);
        }
    }

    public String getCommand() {
        String command = null;
        if (data.size() > 0) {
            command = data.get(0);
            data.remove(0);
        }
        return command;
    }
}
