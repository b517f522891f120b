/*
 * Stand-in for the sleep mat, a Bluetooth LE device that can't be had here. It carries only the
 * link, on Robolectric's Bluetooth shadows; what the mat answers comes from the SDK's own simulated
 * mat, SimulatedConnection. Its callbacks are posted on the main looper, as a real link's come later.
 * Like Android's stack, it takes one descriptor write at a time, and READ notifies only once its
 * descriptor is written.
 */
package com.solnolix.koalasdk.connection;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.solnolix.koalasdk.util.ParseUtil;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class StandInMat implements SimulatedResponse {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SimulatedConnection mat = SimulatedConnection.getInstance();
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCallback callback;
    private BluetoothGattCharacteristic read;
    private boolean descriptorPending, readNotifying;

    /** Each command written to WRITE, as hex. */
    public final List<String> written = new ArrayList<>();

    /**
     * The mat shows itself on the adapter that BLEConnection scans with, which is the first
     * context's one for as long as the process lives.
     */
    public StandInMat(Context context, String name, String address) {
        adapter = BLEConnection.getBleConnection(context).mBluetoothAdapter;
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::linkUp);
        mat.setListener(this);
    }

    /** Advertises the mat once to each LE scan that is running. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(adapter).getLeScanCallbacks()) {
            handler.post(() -> scan.onLeScan(device, -60, new byte[0]));
        }
    }

    private void linkUp(BluetoothGatt newGatt) {
        gatt = newGatt;
        descriptorPending = false;
        readNotifying = false;
        ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        callback = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new LaterCallback());

        BluetoothGattService service = new BluetoothGattService(UUID.fromString(BLEConnection.SERVICE),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        read = characteristic(BLEConnection.READ, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        service.addCharacteristic(characteristic(BLEConnection.CONNECT_STATUS, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        service.addCharacteristic(characteristic(BLEConnection.CONNECT_SET, BluetoothGattCharacteristic.PROPERTY_READ));
        service.addCharacteristic(characteristic(BLEConnection.WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE));
        service.addCharacteristic(read);
        service.addCharacteristic(characteristic(BLEConnection.DISCONNECT, BluetoothGattCharacteristic.PROPERTY_WRITE));
        shadowGatt.addDiscoverableService(service);

        mat.connect(true);
    }

    private static BluetoothGattCharacteristic characteristic(String uuid, int property) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid), property,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (property == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(
                    BLEConnection.CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return characteristic;
    }

    @Override
    public void koalaConnection(boolean status) {
        if (gatt == null) return;
        int state = status ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED;
        handler.post(() -> callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, state));
    }

    @Override
    public void dataReceived(byte[] data) {
        if (!readNotifying) return;
        handler.post(() -> {
            read.setValue(data);
            callback.onCharacteristicChanged(gatt, read);
        });
    }

    /** Takes Robolectric's direct callbacks and hands each to BLEConnection later. */
    private class LaterCallback extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            handler.post(() -> callback.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> callback.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (descriptorPending) return; // refused: another descriptor write is pending
            descriptorPending = true;
            readNotifying |= descriptor.getCharacteristic() == read;
            handler.post(() -> {
                descriptorPending = false;
                callback.onDescriptorWrite(g, descriptor, status);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            String hex = ParseUtil.byteArrayToHex(characteristic.getValue());
            String uuid = characteristic.getUuid().toString();
            handler.post(() -> callback.onCharacteristicWrite(g, characteristic, status));
            if (uuid.equalsIgnoreCase(BLEConnection.WRITE)) {
                written.add(hex);
                mat.writeData(hex);
            } else if (uuid.equalsIgnoreCase(BLEConnection.DISCONNECT) && hex.equals("01")) {
                mat.connect(false);
            }
        }
    }
}
