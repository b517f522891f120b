/*
 * Runs each everyday SDK job end to end, as an app would call it. The jobs are scanning,
 * connecting, disconnecting, model and versions, the mat's clock, live updates, downloading and
 * saving a day's log, blocks, details and 5-minute steps, reset, settings, text export, and
 * SimulatedConnection's replies. Link tests call KoalaTestBase.connect(), which clears the events
 * and the mat's written commands, so each assertion sees only the job under test. The others put a
 * log in the cache with cacheLog and read it back with no link.
 */
package com.solnolix.koalasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.solnolix.koalasdk.connection.SimulatedConnection;
import com.solnolix.koalasdk.connection.StandInMat;
import com.solnolix.koalasdk.dataObject.KDetailSleepBlock;
import com.solnolix.koalasdk.dataObject.KSleepBlock;
import com.solnolix.koalasdk.dataObject.SleepLogRawCache;
import com.solnolix.koalasdk.util.SleepLogUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** One test for each job in JOBS.md, run as an app runs it. */
public class KoalaJobsTest extends KoalaTestBase {

    @Test
    public void findsNamedMatsAndSkipsUnnamedOnes() {
        // A mat advertising with a null name produces no found event; only the named mat is
        // reported.
        StandInMat unnamed = new StandInMat(RuntimeEnvironment.getApplication(), null, "AA:BB:CC:DD:EE:FF");
        sdk.scanKoala(true);
        unnamed.advertise();
        mat.advertise();
        idle();
        assertEquals(List.of("found Koala " + ADDRESS), events);
    }

    @Test
    public void connectsThenSetsTheClockAndAsksModelAndVersions() throws Exception {
        sdk.scanKoala(true);
        mat.advertise();
        idle();
        events.clear();
        // Connecting reports status 3 and then 0. It then writes four commands: the clock (53…)
        // first, and 67ff, 5fff and 5cff in any order. Only the mcu answer reaches the listener,
        // and the address is saved to mac.txt.
        sdk.connectKoala(ADDRESS);
        idle();
        assertEquals(List.of("connection 3 ", "connection 0 ", "mcu 0e0c18"), events);
        assertEquals(4, mat.written.size());
        assertTrue(mat.written.get(0).startsWith("53"));
        assertTrue(mat.written.containsAll(List.of("67ff", "5fff", "5cff")));
        assertEquals(ADDRESS, new String(Files.readAllBytes(new File(cache, "mac.txt").toPath())));
    }

    @Test
    public void disconnectWritesToDisconnectAndReportsTheDrop() {
        connect();
        sdk.disconnectKoala();
        idle();
        // A disconnect reports status 1 with an empty description.
        assertEquals(List.of("connection 1 "), events);
    }

    @Test
    public void requestsModelAndVersions() {
        connect();
        // The fields are cleared so the getters must be refilled by these replies, not by values
        // left from connecting.
        sdk.model = null;
        sdk.btVersion = null;
        sdk.mcuVersion = null;
        sdk.requestKoalaModel();
        sdk.requestKoalaBtVersion();
        sdk.requestMcuVersion();
        idle();
        assertEquals("Koala", sdk.getKoalaModel());
        assertEquals("0b11", sdk.getKoalaBtVersion());
        assertEquals("0e0c18", sdk.getKoalaMcuVersion());
        assertEquals(List.of("mcu 0e0c18"), events);
    }

    @Test
    public void setsAndReadsTheMatsClock() {
        // With the zone at 14:00, the date cannot roll over between setting and reading the clock.
        // The hour the mat returns must match digits 10-11 of the clock command written.
        TimeZone.setDefault(new SimpleTimeZone(afternoonOffset(), "Afternoon"));
        connect();
        sdk.updateKoalaTime();
        sdk.requestKoalaTime();
        idle();
        assertTrue(mat.written.get(0).startsWith("53"));
        Calendar now = Calendar.getInstance();
        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("time " + now.get(Calendar.YEAR) + " "
                + (now.get(Calendar.MONTH) + 1) + " " + now.get(Calendar.DATE) + " "));
        int hourSent = Integer.parseInt(mat.written.get(0).substring(10, 12), 16);
        assertEquals(hourSent, Integer.parseInt(events.get(0).split(" ")[4]));
    }

    @Test
    public void liveUpdatesComeWhileOnAndStopWhenOff() throws Exception {
        connect();
        // runFor keeps real time moving so the timer threads post frames. After switching off, the
        // first 300 ms drains frames already posted, and the next 300 ms must bring nothing.
        sdk.enableLiveUpdate(true);
        runFor(2300);
        assertTrue(events.stream().anyMatch(e -> e.startsWith("status 3 ")));
        assertTrue(events.stream().anyMatch(e -> e.startsWith("sensor ")));
        sdk.enableLiveUpdate(false);
        runFor(300);
        events.clear();
        runFor(300);
        assertEquals(List.of(), events);
    }

    @Test
    public void downloadsTodaysSleepLogAndSavesIt() throws Exception {
        connect();
        Calendar today = Calendar.getInstance();
        int year = today.get(Calendar.YEAR), month = today.get(Calendar.MONTH) + 1, day = today.get(Calendar.DATE);
        // Today's log comes in two requests: offset 0000 with length f7, then offset 00f7 (247)
        // with length f7. Each request written matches one packet event, and the last event is
        // completed. The saved file equals the cached raw, and the marker file holds -1.
        assertEquals(0, sdk.downloadSleepLogByDay(year, month, day));
        idle();
        String completed = "completed " + year + " " + month + " " + day;
        assertEquals(completed, events.get(events.size() - 1));
        List<String> packets = new ArrayList<>();
        for (int i = 1; i < events.size(); i++) packets.add("packet " + i);
        assertEquals(packets, events.subList(0, events.size() - 1));
        assertEquals(packets.size(), mat.written.size());
        assertEquals("63010000f7ff", mat.written.get(0));
        assertEquals("630100f7f7ff", mat.written.get(1));
        String key = String.format("%04d%02d%02d", year, month, day);
        String saved = new String(Files.readAllBytes(new File(cache, key).toPath()));
        assertEquals(SleepLogRawCache.getSleepLogRaw(year, month, day).raw, saved);
        assertTrue(saved.startsWith("07df0b18ffff092f"));
        assertEquals("-1", new String(Files.readAllBytes(new File(cache, key + "marker").toPath())));
    }

    @Test
    public void givesTheSleepBlocksOfADay() {
        // Minutes 0-2 of hour 1 and 05:10 are far apart, so there are two blocks. A block's id is
        // its start as yyyyMMddHHmm, and it ends one minute after its last record, at 01:03.
        cacheLog(2026, 3, 1, log(hour(1, sleeping(0), sleeping(1), sleeping(2)), hour(5, sleeping(10))));
        List<KSleepBlock> blocks = sdk.getSleepBlockByDay(2026, 3, 1);
        assertEquals(2, blocks.size());
        assertEquals("202603010100", blocks.get(0).blockId);
        assertEquals(1, blocks.get(0).endTime.hour);
        assertEquals(3, blocks.get(0).endTime.minute);
        assertEquals("202603010510", blocks.get(1).blockId);
    }

    @Test
    public void givesABlocksDetailAndNullForNoBlock() {
        // Record state 01 stays 1 and 00 becomes 2. Bytes 0x30 and 0x10 give bpm 48 and 16, and
        // every record has temperature 25 and snore 3. Stages come out 1, 3, 2 with a fall-asleep
        // time of 1. No block starts at 01:01, so that id gives null.
        cacheLog(2026, 3, 1, log(hour(1, record(0, 0x01, 0x30, 0x30), record(1, 0x00, 0x10, 0x05), sleeping(2))));
        KDetailSleepBlock detail = sdk.getDetailSleepBlock("202603010100", true, true);
        assertEquals(3, (int) detail.recordCount);
        assertEquals(Arrays.asList(1, 2, 2), Arrays.asList(detail.sleepState));
        assertEquals(Arrays.asList(48, 5, 48), Arrays.asList(detail.movementCount));
        assertEquals(Arrays.asList(3, 3, 3), Arrays.asList(detail.snoreCount));
        assertEquals(Arrays.asList(25, 25, 25), Arrays.asList(detail.temperature));
        assertEquals(Arrays.asList(48, 16, 48), Arrays.asList(detail.bpmValue));
        assertEquals(Arrays.asList(1, 3, 2), Arrays.asList(detail.sleepStage));
        assertEquals(1, (int) detail.fallAsleepTime);
        assertNull(sdk.getDetailSleepBlock("202603010101", true, true));
    }

    @Test
    public void convertsABlockToFiveMinuteSteps() {
        // Minutes 3-4 and 5-6 fall into two separate 5-minute windows, giving two steps.
        cacheLog(2026, 3, 1, log(hour(1, sleeping(3), sleeping(4), sleeping(5), sleeping(6))));
        KDetailSleepBlock five = sdk.convert5MinuteBlock(sdk.getDetailSleepBlock("202603010103", true, true));
        assertTrue(five.is5MinuteBlock);
        assertEquals(2, (int) five.recordCount);
        assertEquals(Arrays.asList(2, 2), Arrays.asList(five.sleepState));
        assertEquals(Arrays.asList(48, 48), Arrays.asList(five.bpmValue));
    }

    @Test
    public void resetClearsTheCacheAndAsksAgain() throws Exception {
        connect();
        cacheLog(2026, 3, 1, log(hour(1, sleeping(0))));
        assertTrue(new File(cache, "20260301").createNewFile());
        sdk.resetKoala();
        idle();
        // Reset writes 60ff and then the same clock, model and version commands as connecting. It
        // also deletes the day's file and empties its in-memory raw.
        assertEquals("60ff", mat.written.get(0));
        assertTrue(mat.written.get(1).startsWith("53"));
        assertEquals(List.of("67ff", "5fff", "5cff"), mat.written.subList(2, 5));
        assertFalse(new File(cache, "20260301").exists());
        assertEquals("", SleepLogRawCache.getSleepLogRaw(2026, 3, 1).raw);
        assertEquals(List.of("mcu 0e0c18"), events);

        // With no listener and no cache folder yet, the reset still runs and the answers are kept.
        sdk.setListener(null);
        // With the listener removed and the cache folder deleted, reset must still refill
        // mcuVersion and recreate mac.txt.
        sdk.mcuVersion = null;
        assertTrue(new File(cache, "mac.txt").delete() && cache.delete());
        sdk.resetKoala();
        idle();
        assertEquals("0e0c18", sdk.getKoalaMcuVersion());
        assertTrue(new File(cache, "mac.txt").exists());
    }

    @Test
    public void sendsTheMatsSettings() {
        connect();
        sdk.changeBluetoothName("AB");
        sdk.requestSetCelsius(true);
        sdk.requestSetMatVersionType();
        idle();
        // The name AB goes as its ASCII bytes 41 42, Celsius true as 01, and the version type as
        // Build.VERSION.SDK_INT in three bytes.
        assertEquals(List.of("624142ff", "6601ff", String.format("5501%06xff", Build.VERSION.SDK_INT)), mat.written);
    }

    @Test
    public void writesADaysLogAsText() throws Exception {
        cacheLog(2026, 3, 1, log(hour(1, sleeping(0), record(1, 0x04, 0x30, 0x30))));
        // validate writes one line per record to KOALA-Extracted/yyyyMMdd.txt under the storage
        // root and returns the whole day per minute, so index 60 is 01:00. RAW is the record's
        // state and bpm bytes, and state 04 prints as absence and maps to 0.
        KDetailSleepBlock detail = SleepLogUtil.validate(2026, 3, 1);
        List<String> lines = Files.readAllLines(new File(storage.getRoot(), "KOALA-Extracted/20260301.txt").toPath());
        assertEquals(List.of("01:00:00, State:sleep, BPM:48, TEMP:25, SNORE:3, MOV:48, RAW:0030",
                "01:01:00, State:absence, BPM:48, TEMP:25, SNORE:3, MOV:48, RAW:0430"), lines);
        assertEquals(2, (int) detail.sleepState[60]);
        assertEquals(0, (int) detail.sleepState[61]);
    }

    @Test
    public void simulatedMatRepliesWhileConnected() {
        List<String> replies = new ArrayList<>();
        SimulatedConnection simulated = listenToSimulatedMat(replies);
        simulated.connect(true);
        // 5C, 5F and 67 each get one reply, and their case does not matter. Two commands in one
        // write get both replies, in order.
        simulated.writeData("5CFF");
        simulated.writeData("5FFF");
        simulated.writeData("67FF");
        simulated.writeData("5CFF5FFF");
        simulated.connect(false);
        assertEquals(List.of("connected true", "0a0e0c18ff", "0d0b11ff", "264b6f616c61ffffffffffffffffffffff",
                "0a0e0c18ff", "0d0b11ff", "connected false"), replies);
    }
}
