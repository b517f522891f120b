/*
 * Gives every SDK test the same starting point and a set of helpers. Before each test it points
 * every file root at a fresh temporary folder, empties the raw-log cache, command queue and
 * receive buffer, fetches the shared SDK, puts a Recorder on it, and makes a new StandInMat. After
 * each test it stops live updates, disconnects, drains the looper and restores the default zone.
 * The helpers run the main looper, connect to the mat, listen to SimulatedConnection directly, and
 * build hex logs from hours and records for tests to place in the cache.
 */
package com.solnolix.koalasdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solnolix.koalasdk.command.CommandQueue;
import com.solnolix.koalasdk.command.KoalaInterface;
import com.solnolix.koalasdk.connection.SimulatedConnection;
import com.solnolix.koalasdk.connection.SimulatedResponse;
import com.solnolix.koalasdk.connection.StandInMat;
import com.solnolix.koalasdk.dataObject.KSensorUpdate;
import com.solnolix.koalasdk.dataObject.KStatusUpdate;
import com.solnolix.koalasdk.dataObject.SleepLogRawCache;
import com.solnolix.koalasdk.util.FileUtil;
import com.solnolix.koalasdk.util.ParseUtil;
import com.solnolix.koalasdk.util.SleepLogUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

/**
 * The SDK's singletons outlive each test, so every test starts here: an app's listener on the
 * SDK, a mat's stand-in, an empty command queue and receive buffer, and the cache folders in a
 * fresh temporary folder.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class KoalaTestBase {
    static final String ADDRESS = "00:11:22:33:44:55";

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    /**
     * Recorder turns each callback into one short string here, so tests compare whole event
     * sequences with List equality.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * Saved when the test class is created and put back after each test, because some tests change
     * it with TimeZone.setDefault.
     */
    final TimeZone zone = TimeZone.getDefault();
    KoalaSDK sdk;
    StandInMat mat;
    File cache;

    @Before
    public void startFromNothing() {
        // SleepLogRawCache, FileUtil and SleepLogUtil each keep their own root, so all three are
        // pointed at this test's folder. The cache folder is created up front so tests can write
        // files into it.
        String root = storage.getRoot().getPath();
        SleepLogRawCache.root = root;
        FileUtil.root = root;
        SleepLogUtil.root = root;
        cache = new File(root + SleepLogRawCache.folder);
        cache.mkdirs();
        SleepLogRawCache.reset();
        // The SDK is a shared instance, so a new queue plus cleared receivedData, live and
        // packetCount stop one test's leftovers from reaching the next.
        KoalaSDK.commandQueue = new CommandQueue();
        sdk = KoalaSDK.getKoalaSDK(RuntimeEnvironment.getApplication());
        sdk.setListener(new Recorder());
        sdk.receivedData = "";
        sdk.live = false;
        sdk.packetCount = 0;
        mat = new StandInMat(RuntimeEnvironment.getApplication(), "Koala", ADDRESS);
    }

    @After
    public void dropTheLink() {
        // Live updates stop before the disconnect, and the looper is drained afterwards, so no
        // frame from this test lands in the next one.
        sdk.enableLiveUpdate(false);
        sdk.disconnectKoala();
        idle();
        TimeZone.setDefault(zone);
    }

    /** The offset from UTC at which it is now 14 o'clock, so that the afternoon is tested. */
    static int afternoonOffset() {
        // At 09:00 UTC this gives (14 - 9) × 3600000 = 18000000 ms, or +5 h. At 20:00 UTC it gives
        // -6 h.
        return (14 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)) * 3600000;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs what the link posts for about that long, as live frames come from timer threads. */
    static void runFor(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 20) {
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    /**
     * The scan must see the mat's advertisement before connectKoala accepts its address. The
     * clears afterwards hide the connect events and commands from the test.
     */
    void connect() {
        sdk.scanKoala(true);
        mat.advertise();
        idle();
        sdk.connectKoala(ADDRESS);
        idle();
        events.clear();
        mat.written.clear();
    }

    /** Listens to the simulated mat itself, recording its link changes and its replies as hex. */
    static SimulatedConnection listenToSimulatedMat(List<String> replies) {
        // Replies are recorded as hex straight from SimulatedConnection, before any SDK parsing.
        SimulatedConnection simulated = SimulatedConnection.getInstance();
        simulated.setListener(new SimulatedResponse() {
            public void koalaConnection(boolean status) { replies.add("connected " + status); }
            public void dataReceived(byte[] data) { replies.add(ParseUtil.byteArrayToHex(data)); }
        });
        return simulated;
    }

    static byte[] bytes(String hex) {
        return ParseUtil.hexStringToByteArray(hex);
    }

    /** A day's log: the 6-byte header, then hour blocks. */
    static String log(String... hours) {
        // Every log gets the same header. The day a log counts for is set by where cacheLog stores
        // it.
        return "07ea0c10ffff" + String.join("", hours);
    }

    static String hour(int hour, String... records) {
        // The hour and the record count are one byte each, so hour(5, r) is 0501 followed by r.
        // Tests edit that count with replaceFirst to make an hour promise more records than it
        // holds.
        return String.format("%02x%02x", hour, records.length) + String.join("", records);
    }

    /** A 7-byte record: minute, second, state, bpm, temperature, snore, movement. */
    static String record(int minute, int state, int bpm, int movement) {
        // The second is always 00, temperature 0x19 (25) and snore 03, which is why details show
        // 25 and 3 for every record.
        return String.format("%02x00%02x%02x1903%02x", minute, state, bpm, movement);
    }

    static String sleeping(int minute) {
        // State 00 with bpm and movement 0x30 (48) reads as state 2 in details.
        return record(minute, 0x00, 0x30, 0x30);
    }

    static void cacheLog(int year, int month, int day, String raw) {
        // Sets the day's raw log in memory only; no file or marker is written.
        SleepLogRawCache.getSleepLogRaw(year, month, day).raw = raw;
    }

    class Recorder implements KoalaInterface {
        public void statusUpdate(KStatusUpdate s) { events.add("status " + s.sleepState + " " + s.bpm + " " + s.temperature); }
        public void sensorUpdate(KSensorUpdate s) { events.add("sensor " + s.fiber + " " + s.sound); }
        public void connectionStatus(int status, String description) { events.add("connection " + status + " " + description); }
        public void koalaTime(int y, int mo, int d, int h, int mi, int s) { events.add("time " + y + " " + mo + " " + d + " " + h + " " + mi + " " + s); }
        public void koalaBtVersion(String version) { events.add("bt " + version); }
        public void koalaMcuVersion(String version) { events.add("mcu " + version); }
        public void koalaModelName(String name) { events.add("model " + name); }
        public void koalaDeviceFound(String device, String address) { events.add("found " + device + " " + address); }
        public void sleepLogCompleted(int y, int m, int d) { events.add("completed " + y + " " + m + " " + d); }
        public void sleepLogUpdatePacketCount(int y, int m, int d, int count) { events.add("packet " + count); }
        public void sleepLogDataError(int y, int m, int d) { events.add("error " + y + " " + m + " " + d); }
    }
}
