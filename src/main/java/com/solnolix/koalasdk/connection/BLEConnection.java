/*
 * Keeps one shared Bluetooth Low Energy link to a device: scans named devices into a map keyed by
 * address, connects to one of them, picks out the characteristics of one fixed service, writes hex
 * commands and passes notifications to a listener. The Android GATT callback drives the flow. A
 * connection starts service discovery. Discovery turns on notifications and marks the link
 * connected. Each finished write pulls the next command from the SDK-wide command queue.
 * connectionState, writing, mBluetoothGatt and the characteristic fields are shared between the
 * public methods and those callbacks, and callers must run scan(true) before connect so the target
 * address is in the map.
 */
package com.solnolix.koalasdk.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.solnolix.koalasdk.KoalaSDK;
import com.solnolix.koalasdk.util.ParseUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.codec.DecoderException;

public class BLEConnection {

    public static final String TAG = "BLEConnection";

    private Handler mHandler;
    private boolean mScanning;
    /**
     * Keyed by BluetoothDevice.getAddress(), filled by the scan callback and emptied at the start
     * of every scan(true).
     */
    Map<String, BluetoothDevice> deviceMap = new HashMap<>();
    /**
     * connect acts only in BLE_NOT_CONNECTED, while writeData and disconnect act only in
     * BLE_CONNECTED.
     */
    BLEConnectionState connectionState = BLEConnectionState.BLE_NOT_CONNECTED;
    ConnectionListener connectionListener;
    BluetoothManager bluetoothManager;
    BluetoothAdapter mBluetoothAdapter;
    BluetoothLeScanner scanner;
    List<BluetoothGattService> gattServices;
    BluetoothGatt mBluetoothGatt;
    public Context context;
    /**
     * Filled by displayGattServices from the matching service; each one stays null if discovery
     * did not find it.
     */
    BluetoothGattCharacteristic characteristicA2, characteristicA3, characteristicA4, characteristicA5,
            characteristicA6;
    /**
     * Raised when a command write or the notification setup is issued, and lowered by the write
     * and descriptor completions and on disconnect.
     */
    public boolean writing = false;
    /**
     * Time at which the latest command write was issued.
     */
    Date writeDate;

    /**
     * Compared with equalsIgnoreCase because UUID.toString() yields lowercase hex while these
     * constants are uppercase.
     */
    static final String SERVICE = "23A970A1-1DAF-13F2-8B38-0002A5D5242A";
    static final String WRITE = "23A970A4-1DAF-13F2-8B38-0002A5D5242A";
    static final String READ = "23A970A5-1DAF-13F2-8B38-0002A5D5242A";
    static final String CONNECT_STATUS = "23A970A2-1DAF-13F2-8B38-0002A5D5242A";
    static final String CONNECT_SET = "23A970A3-1DAF-13F2-8B38-0002A5D5242A";
    static final String DISCONNECT = "23A970A6-1DAF-13F2-8B38-0002A5D5242A";



    public void setListener(ConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    /**
     * Created lazily on the first call, so only the first caller's Context is kept and later
     * arguments are ignored.
     */
    public static BLEConnection getBleConnection(Context context) {
        if (bleConnection == null)
            bleConnection = new BLEConnection(context);
        return bleConnection;
    }

    private static BLEConnection bleConnection = null;


    /**
     * Registers the adapter-state receiver and asks the adapter to turn on as soon as the object
     * exists.
     */
    BLEConnection(Context context) {
        this.context = context;
        // The no-argument Handler binds to the calling thread's Looper, so construction must
        // happen on a thread that has one.
        this.mHandler = new Handler();
        enableBluetooth(context);
    }

    /**
     * @param mac Connect device by Mac address
     * */
    public void connect(String mac) {
        // A call made while connecting or already connected is dropped without any listener
        // callback.
        if (connectionState == BLEConnectionState.BLE_NOT_CONNECTED) {
            if (mac != null && !mac.equals("")) {
                connectionState = BLEConnectionState.BLE_CONNECTING;
                // Status 3 means connecting. It is reported before the lookup, so a failed lookup
                // follows it with status 2.
                if (connectionListener != null)
                    connectionListener.connectionStatus(3, "");

                // Scanning stops first, and only devices found by an earlier scan(true) are in
                // deviceMap, so scan before connecting. The key must match getAddress() exactly,
                // including case.
                scan(false);
                final BluetoothDevice device = deviceMap.get(mac);
                if (device != null) {
                    // connectGatt runs on the handler's thread; autoConnect false makes one direct
                    // attempt instead of waiting for the device to appear.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mBluetoothGatt = device.connectGatt(context, false, mGattCallback);
                        }
                    });
                } else {
                    // Resetting to BLE_NOT_CONNECTED lets a later connect retry, for example after
                    // a fresh scan finds the address.
                    connectionState = BLEConnectionState.BLE_NOT_CONNECTED;
                    if (connectionListener != null)
                        connectionListener.connectionStatus(2, "Device not found");
                }

            } else {
                connectionState = BLEConnectionState.BLE_NOT_CONNECTED;
                if (connectionListener != null)
                    connectionListener.connectionStatus(2, "Invalid Mac Address");
            }
        }
    }

    /**
     * Disconnect device
     */
    public void disconnect() {
        // Writes the single byte 0x01 to the DISCONNECT characteristic; local state changes only
        // when onConnectionStateChange later reports STATE_DISCONNECTED.
        if(connectionState == BLEConnectionState.BLE_CONNECTED && characteristicA6 != null) {
            try {
                characteristicA6.setValue(ParseUtil.hexToByteArray("01"));
                mBluetoothGatt.writeCharacteristic(characteristicA6);
            } catch (DecoderException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Write data to device
     * @param commandHex command as a hex string
     */
    public void writeData(String commandHex) {
        // When not connected, or before the WRITE characteristic is found, the command is dropped
        // silently; invalid hex prints the DecoderException and sends nothing.
        if(connectionState == BLEConnectionState.BLE_CONNECTED && characteristicA4 != null) {
            try {
                characteristicA4.setValue(ParseUtil.hexToByteArray(commandHex));
                // Recorded just before the write is issued, so it marks the start of the pending
                // write.
                writeDate = new Date();
                mBluetoothGatt.writeCharacteristic(characteristicA4);
                writing = true;
            } catch (DecoderException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * @param enable: start/stop BLE Scanning
     */
    public void scan(boolean enable) {
        // Starting a scan discards earlier results, so a device must be seen again before connect
        // can find it.
        if (enable) {
            deviceMap.clear();
            mScanning = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }


    // Device scan callback.
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int i, byte[] bytes) {
            // Only devices that advertise a name are kept; repeat sightings overwrite the same key
            // but reach the listener every time.
            if (bluetoothDevice != null && bluetoothDevice.getName() != null) {
                deviceMap.put(bluetoothDevice.getAddress(), bluetoothDevice);
                if (connectionListener != null)
                    connectionListener.koalaDeviceFound(bluetoothDevice.getName(), bluetoothDevice.getAddress());
            }
        }
    };


    /**
     * enable bluetooth of the device
     *
     */
    public void enableBluetooth(Context mContext) {

        // The receiver is registered on the given Context, which therefore must outlive this
        // object's use of it.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        mContext.registerReceiver(mReceiver, filter);
        bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // enable() only requests the change and returns at once, so the adapter may still be off
        // when the constructor finishes.
        if (!mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
        }
    }

    /**
     * Brain of BLE Connection.
     */
    BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // State stays BLE_CONNECTING here; it becomes BLE_CONNECTED only after
            // displayGattServices has run.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mBluetoothGatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Reports status 1, closes the GATT client and clears writing so the next
                // connection starts with no write in progress.
                connectionState = BLEConnectionState.BLE_NOT_CONNECTED;
                if (connectionListener != null) {
                    connectionListener.connectionStatus(1, "");
                }
                mBluetoothGatt.close();
                writing = false;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On a failed discovery nothing is reported and connectionState remains
            // BLE_CONNECTING.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                gattServices = gatt.getServices();
                displayGattServices(gattServices);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt,
                                            final BluetoothGattCharacteristic characteristic) {
            final String characteristicUuid = characteristic.getUuid().toString();
            // Only notifications from the READ characteristic reach the listener, as raw bytes.
            if (characteristicUuid.equalsIgnoreCase(READ)) {
                if (connectionListener != null) {
                    connectionListener.dataReceived(characteristic.getValue());
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // Each completed write sends at most one queued command, so the queue drains serially,
            // one command per completion; a null or empty command means the queue has nothing to
            // send.
            writing = false;
            String command = KoalaSDK.commandQueue.getCommand();
            if (command != null && !command.equals("")) {
                writeData(command);
            }

        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            // A descriptor write is taken only when none is pending, so READ's follows CONNECT_STATUS's.
            if (descriptor.getCharacteristic() == characteristicA2 && characteristicA5 != null) {
                mBluetoothGatt.writeDescriptor(characteristicA5.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID));
                return;
            }
            // Reached after READ's descriptor write or any other descriptor write completes; this
            // clears the setup's writing flag and starts draining the command queue.
            writing = false;
            String command = KoalaSDK.commandQueue.getCommand();
            if (command != null && !command.equals("")) {
                writeData(command);
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);

        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);

        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);

        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);

        }

    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    default:
                        break;
                }
            }
        }
    };

    protected static final UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID1 = UUID
            .fromString("00002901-0000-1000-8000-00805f9b34fb");

    /**
     * 0x2902 is the standard Client Characteristic Configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it tells the peripheral to send notifications.
     */
    protected static final UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID
            .fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Scans only the service matching SERVICE and stores each recognised characteristic by UUID,
     * whatever order the characteristics come in.
     */
    private void displayGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null)
            return;
        String uuid = null;
        boolean descriptorPending = false;
        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {
            // Reading service id

            uuid = gattService.getUuid().toString();
            if (uuid.equalsIgnoreCase(SERVICE)) {

                for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                    uuid = gattCharacteristic.getUuid().toString();

                    if (uuid.equalsIgnoreCase(CONNECT_STATUS)) {
                        characteristicA2 = gattCharacteristic;
                        // setCharacteristicNotification only enables local delivery; the
                        // descriptor write below is what turns notifications on at the peripheral.
                        mBluetoothGatt.setCharacteristicNotification(characteristicA2, true);
                        BluetoothGattDescriptor descriptor = characteristicA2
                                .getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        // True only if the stack accepted the write, meaning a GATT operation is
                        // now outstanding.
                        descriptorPending = mBluetoothGatt.writeDescriptor(descriptor);
                    }
                    if (uuid.equalsIgnoreCase(CONNECT_SET)) {
                        characteristicA3 = gattCharacteristic;
                    }

                    if (uuid.equalsIgnoreCase(WRITE)) {
                        characteristicA4 = gattCharacteristic;
                        // Notifications are enabled locally for WRITE, but no descriptor is
                        // written for it.
                        mBluetoothGatt.setCharacteristicNotification(characteristicA4, true);
                    }

                    // descriptorPending affects READ only when CONNECT_STATUS appeared earlier in
                    // the list; otherwise READ's descriptor is written here directly.
                    if (uuid.equalsIgnoreCase(READ)) {
                        characteristicA5 = gattCharacteristic;
                        mBluetoothGatt.setCharacteristicNotification(characteristicA5, true);
                        BluetoothGattDescriptor descriptor = characteristicA5
                                .getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        // With CONNECT_STATUS's write pending, onDescriptorWrite writes this one.
                        if (!descriptorPending) mBluetoothGatt.writeDescriptor(descriptor);
                        // Marks the notification setup as a write in progress until
                        // onDescriptorWrite finishes it.
                        writing = true;
                    }

                    if (uuid.equalsIgnoreCase(DISCONNECT)) {
                        characteristicA6 = gattCharacteristic;

                    }

                    if(characteristicA2!=null && characteristicA3!=null && characteristicA4!=null && characteristicA5!=null && characteristicA6!=null) {

                    }

                }
                // Set once the matching service has been walked, even if some of the five
                // characteristics were not found.
                connectionState = BLEConnectionState.BLE_CONNECTED;
                if (connectionListener != null) {
                    connectionListener.connectionStatus(0, "");
                }
            }
        }
    }

}
