/*
 * Wraps a BLE sleep mat behind one object. App calls are turned into commands on the shared
 * CommandQueue, while BLEConnection reports scan results, connection changes and raw bytes back
 * through ConnectionListener. Incoming bytes are buffered as hex, cut into packets by
 * extractReceivedData and handed to DataParser, which calls this object's KoalaInterface methods.
 * Those methods cache time, version and model values and forward events to the app listener. After
 * a status-0 connection event, the queue receives the BLE connection and requests for time, model
 * and versions are queued.
 */
package com.solnolix.koalasdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;

import com.solnolix.koalasdk.command.CommandCreator;
import com.solnolix.koalasdk.command.CommandDefinition;
import com.solnolix.koalasdk.command.CommandQueue;
import com.solnolix.koalasdk.command.DataParser;
import com.solnolix.koalasdk.command.KoalaInterface;
import com.solnolix.koalasdk.connection.BLEConnection;
import com.solnolix.koalasdk.connection.ConnectionListener;
import com.solnolix.koalasdk.dataObject.KDetailSleepBlock;
import com.solnolix.koalasdk.dataObject.KSensorUpdate;
import com.solnolix.koalasdk.dataObject.KSleepBlock;
import com.solnolix.koalasdk.dataObject.KStatusUpdate;
import com.solnolix.koalasdk.dataObject.SleepLogRaw;
import com.solnolix.koalasdk.dataObject.SleepLogRawCache;
import com.solnolix.koalasdk.util.FileUtil;
import com.solnolix.koalasdk.util.ParseUtil;
import com.solnolix.koalasdk.util.SleepLogUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KoalaSDK implements ConnectionListener, KoalaInterface {
    public static final String TAG=KoalaSDK.class.getSimpleName();
    /**
     * Shared instance that getKoalaSDK creates on first use; the constructor is public, so other
     * instances can also exist.
     */
    public static volatile KoalaSDK koalaSDK = null;
    public Context context;
    KoalaInterface koalaListener;
    DataParser dataParser;

    /**
     * Counter that is reset by requestSleepLog and sleepLogCompleted and raised once per reported
     * packet, so the listener sees 1, 2, 3… for each download.
     */
    int packetCount=0;
    /**
     * Transfer size passed to every full sleep-log request; set to 247 in the constructor.
     */
    int bluetoothDataTransferSize;
    /**
     * Day selector sent with sleep-log requests as a bit mask (1 << day offset), and 0 once a log
     * has completed.
     */
    int sleepLogRequestingDay=0;

    /**
     * Static, and set by connectKoala before the connect call, so it holds the last requested
     * address whether or not the link came up.
     */
    public static String connectedMacAddress;
    String mcuVersion, btVersion;
    String model;
    String koalaTime;
    /**
     * Gates statusUpdate forwarding; it is cleared on connect and reset, so live updates must be
     * re-enabled afterwards.
     */
    boolean live=false;


    List<BluetoothGattService> gattServices;

    BluetoothManager bluetoothManager;
    BluetoothAdapter mBluetoothAdapter;
    BluetoothGatt mBluetoothGatt;
    BluetoothGattService bluetoothGattService;
    BluetoothLeScanner scanner;
    Map<String, BluetoothDevice> deviceMap = new HashMap<>();

    BLEConnection bleConnection=null;



    /**
     * Static queue shared by all instances; connectionStatus gives it the BLE connection on status
     * 0.
     */
    public static volatile CommandQueue commandQueue = new CommandQueue();

    static final String SERVICE = "23A970A1-1DAF-13F2-8B38-0002A5D5242A";
    static final String WRITE = "23A970A4-1DAF-13F2-8B38-0002A5D5242A";
    static final String READ = "23A970A5-1DAF-13F2-8B38-0002A5D5242A";
    static final String CONNECT_STATUS = "23A970A2-1DAF-13F2-8B38-0002A5D5242A";
    static final String CONNECT_SET = "23A970A3-1DAF-13F2-8B38-0002A5D5242A";
    static final String DISCONNECT = "23A970A6-1DAF-13F2-8B38-0002A5D5242A";
    /**
     * 24 × 60 × 60 × 1000 milliseconds, used to turn a midnight-to-midnight gap into a day count.
     */
    private final long MILLISECOND_IN_DAY = 86400000L;

    public static KoalaSDK getKoalaSDK(Context context) {
        if (koalaSDK == null)
            koalaSDK = new KoalaSDK(context);
        return koalaSDK;
    }//end getKoalaSDK

    public KoalaSDK(Context context) {
        this.context = context;
        SleepLogUtil.setParameter(20, 20, 30);
        dataParser=DataParser.getInstance();
        // Registers this object so parsed packets come back through its KoalaInterface methods.
        dataParser.setListener(this);

        packetCount=0;
        bluetoothDataTransferSize=247;
        // Address returned by getKoalaAddress until connectKoala sets a real one.
        connectedMacAddress="00:00:00:00:00:00";

        bleConnection=BLEConnection.getBleConnection(context);
        bleConnection.setListener(this);

    }

    public void setListener(KoalaInterface koalaListener) {
        this.koalaListener = koalaListener;
    }

    /**
     * Takes a day offset (0 = today) and resumes from the cached raw log for that date. If the
     * cache is empty, it requests from offset 0. With no ffMarker (-1), it resumes at
     * raw.length()/2 because raw holds two hex characters per byte: 1000 characters resume at byte
     * 500. Otherwise it asks for one unit at ffMarker/2. Always returns true.
     */
    public boolean requestSleepLog(int day) {

        packetCount=0;
        sleepLogRequestingDay=1<<day;

        Calendar calendar= Calendar.getInstance();
        calendar.add(Calendar.DATE, -1 * day);
        SleepLogRawCache.getInstance();
        // Calendar months are zero-based, hence the +1 for the cache key.
        SleepLogRaw sleep=SleepLogRawCache.getSleepLogRaw(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.DATE));

        if(sleep.raw.length()==0) commandQueue.addCommand(CommandCreator.createRequestSleepLog(sleepLogRequestingDay,0, bluetoothDataTransferSize));
        else if(sleep.ffMarker==-1) commandQueue.addCommand(CommandCreator.createRequestSleepLog(sleepLogRequestingDay,sleep.raw.length()/2, bluetoothDataTransferSize));
        else commandQueue.addCommand(CommandCreator.createRequestSleepLog(sleepLogRequestingDay,sleep.ffMarker/2, 1));

        return true;
    }//end requestSleepLog


    /**
     * Clears both dates to midnight and rounds the difference to whole days, so a 23- or 25-hour
     * day across a clock change still counts as one day. Returns -2 for more than 6 days back, -3
     * for a future date, and 0 once the request is queued.
     */
    public int downloadSleepLogByDay(int year, int month, int day) {
        Calendar picked = Calendar.getInstance();
        // Converts the caller's 1-based month to Calendar's 0-based month.
        picked.set(year, month - 1, day);
        picked.set(Calendar.HOUR_OF_DAY, 0);
        picked.set(Calendar.MINUTE, 0);
        picked.set(Calendar.SECOND, 0);
        picked.set(Calendar.MILLISECOND, 0);

        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);

        long diffMillis=today.getTime().getTime()-picked.getTime().getTime();
        int diffDay=(int)Math.round((double)diffMillis/MILLISECOND_IN_DAY);
        if(6<diffDay) return -2;
        if(diffDay<0) return -3;

        boolean result=requestSleepLog(diffDay);
        if(result) return 0;
        return -1;
    }//end downloadSleepLogByDay


    public void enableLiveUpdate(boolean enable) {
        // The flag is set locally as well as sent, because statusUpdate forwards only while it is
        // true.
        live=enable;
        commandQueue.addCommand(CommandCreator.createRequestEnableLiveUpdate(enable));
    }

    public List<KSleepBlock> getSleepBlockByDay(int year, int month, int day) {
        return SleepLogUtil.getSleepBlockByDay(year, month, day);
    }//end getSleepBlockByDay

    public KDetailSleepBlock getDetailSleepBlock(String blockId, boolean computeSleepStage, boolean computeFallAsleepTime) {
        return SleepLogUtil.getDetailSleepBlock(blockId, computeSleepStage, computeFallAsleepTime);
    }

    public KDetailSleepBlock convert5MinuteBlock(KDetailSleepBlock sleepDetailBlock) {
        return SleepLogUtil.convert5MinuteBlock(sleepDetailBlock);
    }


    public boolean requestKoalaTime() {
        commandQueue.addCommand(CommandCreator.createRequestKoalaTime());
        return true;
    }//end requestKoalaTime

    public boolean updateKoalaTime() {
        commandQueue.addCommand(CommandCreator.createUpdateKoalaTime());
        return true;
    }//end updateKoalaTime

    /**
     * Queues the device reset, then wipes the cached logs and files and recreates the storage
     * directory. It clears live and the connection's writing flag, then queues the same time,
     * model and version requests as a fresh connection does, so they follow the reset command in
     * the queue.
     */
    public boolean resetKoala() {
        commandQueue.addCommand(CommandCreator.createRequestResetKoala());

        SleepLogRawCache.reset();
        FileUtil.deleteAllFile();
        FileUtil.checkDirectory();
        live=false;
        bleConnection.writing=false;
        updateKoalaTime();
        requestKoalaModel();
        requestKoalaBtVersion();
        requestMcuVersion();

        return true;
    }//end resetKoala

    public void requestResetKoala() {
        resetKoala();
    }

    public void requestMcuVersion() {
        commandQueue.addCommand(CommandCreator.createRequestKoalaMcuVersion());
    }

    public void requestKoalaBtVersion() {
        commandQueue.addCommand(CommandCreator.createRequestKoalaBtVersion());
    }

    public void requestKoalaModel() {
        commandQueue.addCommand(CommandCreator.createRequestKoalaModel());
    }


    public void requestSetMatVersionType() { commandQueue.addCommand(CommandCreator.createSetMatVersionType()); }


    public String getKoalaAddress() {
        return connectedMacAddress;
    }
    public String getKoalaModel() {
        return model;
    }
    public String getKoalaMcuVersion() {
        return mcuVersion;
    }
    public String getKoalaBtVersion() {
        return btVersion;
    }
    public int getKoalaSdkVersion() {
        return 21;
    }

    @Override
    public void sleepLogCompleted(int year, int month, int day) {
        packetCount=0;
        sleepLogRequestingDay=0;
        if(koalaListener!=null) koalaListener.sleepLogCompleted(year, month, day);
    }

    @Override
    public void sleepLogDataError(int year, int month, int day) {
        if(koalaListener!=null) koalaListener.sleepLogDataError(year, month, day);
    }

    @Override
    public void sleepLogUpdatePacketCount(int year, int month, int day, int packetCount) {
        // Ignores the parser's count and forwards this object's own incremented counter.
        if(koalaListener!=null) koalaListener.sleepLogUpdatePacketCount(year, month, day, ++this.packetCount);
    }

    @Override
    public void statusUpdate(KStatusUpdate statusUpdate) {
        if(koalaListener!=null&&live) koalaListener.statusUpdate(statusUpdate);
    }

    @Override
    public void sensorUpdate(KSensorUpdate sensorUpdate) {
        if(koalaListener!=null) koalaListener.sensorUpdate(sensorUpdate);
    }

    @Override
    public void koalaTime(int year, int month, int day, int hour, int min, int sec) {
        // Stores the time without zero padding, so seven minutes appears as ":7:" rather than
        // ":07:".
        koalaTime=""+year+"/"+month+"/"+day+" "+hour+":"+min+":"+sec;
        if(koalaListener!=null) koalaListener.koalaTime(year,month,day,hour,min,sec);
    }

    @Override
    public void koalaMcuVersion(String mcuVersion) {
        // Only the MCU version is forwarded to the listener; the BT version and model below are
        // just cached for their getters.
        if(koalaListener!=null) koalaListener.koalaMcuVersion(mcuVersion);
        this.mcuVersion=mcuVersion;
    }

    @Override
    public void koalaBtVersion(String btVersion) {
        this.btVersion=btVersion;
    }

    @Override
    public void koalaModelName(String model) {
        this.model=model;
    }

    public void connectKoala(String address) {
        connectedMacAddress=address;
        bleConnection.connect(address);
    }

    public void disconnectKoala() {
        bleConnection.disconnect();
    }

    public void scanKoala(boolean enable) {
        bleConnection.scan(enable);
    }

    public void changeBluetoothName(String name) {
        commandQueue.addCommand(CommandCreator.createRequestBluetoothNameChange(name));
    }



    @Override
    public void koalaDeviceFound(String name, String address) {
        if(koalaListener!=null) koalaListener.koalaDeviceFound(name, address);
    }



    @Override
    public void connectionStatus(int status, String value) {
        // The whole block, including the status-0 setup, runs only when an app listener is set.
        if(koalaListener!=null) {
            if(status==0) {
                // The queue can only send once it holds the connection, so this must come before
                // the requests queued below.
                commandQueue.bleConnection=bleConnection;
                FileUtil.checkDirectory();
                live=false;
                updateKoalaTime();
                requestKoalaModel();
                requestKoalaBtVersion();
                requestMcuVersion();
            }
            koalaListener.connectionStatus(status, value);
        }
    }

    String receivedData="";
    @Override
    public void dataReceived(byte[] data) {
        receivedData+=ParseUtil.byteArrayToHex(data);
        String n=extractReceivedData();
        while(n!=null) {
            dataParser.parseData(n);
            n=extractReceivedData();
        }
    }

    // Cuts one complete packet (hex string) off the front of the receive buffer, or returns null if none is complete yet.
    private String extractReceivedData() {
        // At least one byte (two hex characters) is needed to read the packet type.
        if(receivedData.length()<2) return null;

        int totalLength=receivedData.length();
        String cmdType=receivedData.substring(0,2);
        String n=null;
        int endIndex=-1;
        if(cmdType.equalsIgnoreCase(CommandDefinition.CMD_M2P_SLEEP_LOG)) {
            if(totalLength<18) return null;
            // The payload length is the ninth byte. The packet is a 9-byte header plus the
            // payload, so a length of 0x10 gives 18 + 32 = 50 hex characters.
            int length=Integer.parseInt(receivedData.substring(16,18),16);
            endIndex=18+length*2;
        }
        else if(cmdType.equalsIgnoreCase(CommandDefinition.CMD_M2P_BABY_STATUS)) endIndex=10;
        else if(cmdType.equalsIgnoreCase(CommandDefinition.CMD_M2P_BR_SCOPE)) {
            if(totalLength<4) return null;
            // The length is the second byte, and the packet is a 2-byte header, the payload and
            // one more byte, so a length of 5 gives 4 + 10 + 2 = 16 hex characters.
            int length=Integer.parseInt(receivedData.substring(2,4),16);
            endIndex=4+length*2+2;
        }
        else if(cmdType.equalsIgnoreCase(CommandDefinition.CMD_M2P_BT_VERSION)) endIndex=8;
        else if(cmdType.equalsIgnoreCase(CommandDefinition.CMD_M2P_MAT_VERSION)) endIndex=10;
        else if(cmdType.equalsIgnoreCase(CommandDefinition.CMD_M2P_MODEL_NAME)) endIndex=34;
        else if(cmdType.equalsIgnoreCase(CommandDefinition.CMD_M2P_TIME)) endIndex=18;
        else if(cmdType.equalsIgnoreCase(CommandDefinition.CMD_M2P_SYNC_SETTINGS)) endIndex=8;
        else if (cmdType.equalsIgnoreCase(CommandDefinition.CMD_M2P_TEMPERATURE)) endIndex=8;
        else if (cmdType.equalsIgnoreCase(CommandDefinition.CMD_M2P_CONFIG)) endIndex=10;
        else {
            // unknown type: the packet runs up to and including its trailing run of FF bytes
            endIndex=0;
            // If no end marker has arrived yet, endIndex reaches the buffer length and the whole
            // buffer is taken as one packet.
            while(endIndex<totalLength&&!receivedData.substring(endIndex,endIndex+2).equalsIgnoreCase(CommandDefinition.CMD_END)) {
                endIndex+=2;
            }
            while(endIndex<totalLength&&receivedData.substring(endIndex,endIndex+2).equalsIgnoreCase(CommandDefinition.CMD_END)) {
                endIndex+=2;
            }
        }


        // Cuts only when the buffer already holds endIndex characters; otherwise it stays whole
        // for the next dataReceived call.
        if(endIndex!=-1&&receivedData.length()>=endIndex) {
            n=receivedData.substring(0,endIndex);
            receivedData=receivedData.substring(endIndex);
        }

        return n;
    }




    /**
     * Reuses the day mask of the download in progress; after sleepLogCompleted that mask is 0.
     */
    public void requestSleepLogPacket(int index) {
        commandQueue.addCommand(CommandCreator.createRequestSleepLog(sleepLogRequestingDay,index,bluetoothDataTransferSize));
    }//end requestSleepLogPacket


    public void requestSetCelsius(boolean celsius) {
        commandQueue.addCommand(CommandCreator.createRequestSetCelsius(celsius));
    }


}//end class KoalaSDK
