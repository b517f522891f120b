/*
 * Runs one app session against StandInMat on Robolectric's main looper and prints every listener
 * callback as it comes. The session registers a listener, scans until the mat advertises,
 * connects, reads the mat's clock, turns live updates on for about two seconds, downloads today's
 * sleep log, prints the day's blocks and the first block's detail and 5-minute form, and then
 * disconnects. The mat's replies reach the listener only when the main looper runs. For that
 * reason every SDK call is followed by run(), which gives those replies time to land before the
 * next step reads the SDK.
 */
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solnolix.koalasdk.KoalaSDK;
import com.solnolix.koalasdk.command.KoalaInterface;
import com.solnolix.koalasdk.connection.StandInMat;
import com.solnolix.koalasdk.dataObject.KDetailSleepBlock;
import com.solnolix.koalasdk.dataObject.KSensorUpdate;
import com.solnolix.koalasdk.dataObject.KSleepBlock;
import com.solnolix.koalasdk.dataObject.KStatusUpdate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * An app's part: Robolectric is the Android host and StandInMat (stubs/) the mat over Bluetooth LE.
 * Run it with: mvn -q test -Dtest=KoalaExample
 */
@RunWith(RobolectricTestRunner.class)
public class KoalaExample {

    static final String ADDRESS = "00:11:22:33:44:55";

    @Test
    public void run() throws Exception {
        KoalaSDK sdk = KoalaSDK.getKoalaSDK(RuntimeEnvironment.getApplication());
        // The listener only prints, so standard output shows the session's callbacks in the order
        // they were delivered.
        sdk.setListener(new KoalaInterface() {
            public void statusUpdate(KStatusUpdate status) { System.out.println("statusUpdate " + status); }
            public void sensorUpdate(KSensorUpdate sensor) { System.out.println("sensorUpdate " + sensor); }
            public void connectionStatus(int status, String description) { System.out.println("connectionStatus " + status + " " + description); }
            public void koalaTime(int year, int month, int date, int hour, int min, int sec) { System.out.println("koalaTime " + year + "/" + month + "/" + date + " " + hour + ":" + min + ":" + sec); }
            public void koalaBtVersion(String version) { System.out.println("koalaBtVersion " + version); }
            public void koalaMcuVersion(String version) { System.out.println("koalaMcuVersion " + version); }
            public void koalaModelName(String name) { System.out.println("koalaModelName " + name); }
            public void koalaDeviceFound(String device, String address) { System.out.println("koalaDeviceFound " + device + " " + address); }
            public void sleepLogCompleted(int year, int month, int date) { System.out.println("sleepLogCompleted " + year + "/" + month + "/" + date); }
            public void sleepLogUpdatePacketCount(int year, int month, int date, int count) { System.out.println("sleepLogUpdatePacketCount " + year + "/" + month + "/" + date + " " + count); }
            public void sleepLogDataError(int year, int month, int date) { System.out.println("sleepLogDataError " + year + "/" + month + "/" + date); }
        });
        // The mat is created after the listener is set. Its advertise() is called after
        // scanKoala(true), so the running scan can see it under the name Koala.
        StandInMat mat = new StandInMat(RuntimeEnvironment.getApplication(), "Koala", ADDRESS);

        // Scanning is on before advertise() and off again before connecting. The 100 ms run lets
        // the device-found callback through.
        sdk.scanKoala(true);
        mat.advertise();
        run(100);
        sdk.scanKoala(false);

        // connectKoala only accepts an address the scan has seen. The 300 ms wait covers the link
        // coming up and the replies to the commands sent on connecting, which fill the model and
        // version read by the getters below.
        sdk.connectKoala(ADDRESS);
        run(300);
        System.out.println("model " + sdk.getKoalaModel() + ", BT version " + sdk.getKoalaBtVersion()
                + ", MCU version " + sdk.getKoalaMcuVersion());

        sdk.requestKoalaTime();
        run(100);

        // Live frames come from timer threads, so about 2.1 s of real time lets several status and
        // sensor updates arrive. The 300 ms after switching off lets frames already posted drain.
        sdk.enableLiveUpdate(true);
        run(2100);
        sdk.enableLiveUpdate(false);
        run(300);

        Calendar today = Calendar.getInstance();
        // Calendar.MONTH counts from 0, so 1 is added to get the 1-12 month the SDK takes.
        // downloadSleepLogByDay returns 0 when the request is accepted, and any other code is
        // printed as it is.
        int year = today.get(Calendar.YEAR), month = today.get(Calendar.MONTH) + 1, day = today.get(Calendar.DATE);
        System.out.println("downloadSleepLogByDay " + sdk.downloadSleepLogByDay(year, month, day));
        run(500);

        // The blocks come from the day's cached log, which the download above filled, so this call
        // must come after run(500).
        List<KSleepBlock> blocks = sdk.getSleepBlockByDay(year, month, day);
        for (KSleepBlock block : blocks) {
            System.out.printf("block %s %02d:%02d-%02d:%02d%n", block.blockId, block.startTime.hour,
                    block.startTime.minute, block.endTime.hour, block.endTime.minute);
        }
        if (!blocks.isEmpty()) {
            // With both flags true the detail also holds sleep stages and a fall-asleep time. With
            // both false the stage array is empty and the fall-asleep time is -1.
            KDetailSleepBlock detail = sdk.getDetailSleepBlock(blocks.get(0).blockId, true, true);
            print("detail", detail);
            // convert5MinuteBlock folds the per-minute arrays into 5-minute steps. For example,
            // four records at minutes 3 to 6 become two steps.
            print("5-minute", sdk.convert5MinuteBlock(detail));
        }

        // The final 300 ms run lets the disconnect callback (status 1) arrive before the test
        // ends.
        sdk.disconnectKoala();
        run(300);
    }

    static void print(String title, KDetailSleepBlock detail) {
        System.out.println(title + " " + detail.blockId + ", " + detail.recordCount + " records, falls asleep in "
                + detail.fallAsleepTime + " min");
        System.out.println("  state " + Arrays.toString(detail.sleepState));
        System.out.println("  movement " + Arrays.toString(detail.movementCount));
        System.out.println("  snore " + Arrays.toString(detail.snoreCount));
        System.out.println("  temperature " + Arrays.toString(detail.temperature));
        System.out.println("  bpm " + Arrays.toString(detail.bpmValue));
        System.out.println("  stage " + Arrays.toString(detail.sleepStage));
    }

    /** Lets the main looper run what the link posts for about that many milliseconds. */
    static void run(long millis) throws InterruptedException {
        // Each pass idles the looper and then sleeps 20 ms, so real time passes for the threads
        // that post frames. The last idle runs whatever arrived during the final sleep. For
        // example, run(100) makes five sleeps and six idles.
        for (long waited = 0; waited < millis; waited += 20) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
