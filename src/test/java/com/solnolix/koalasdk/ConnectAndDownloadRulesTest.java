/*
 * Checks the SDK's guards on connecting, the cache folder's ownership by one mat, which day bit a
 * date maps to, and how bad, marker-less or partly cached logs are handled. Each test starts from
 * KoalaTestBase's reset state. It drives public SDK methods or feeds raw frames to dataReceived.
 * It then checks the listener events, the files in the cache folder, or the commands left in
 * KoalaSDK.commandQueue.
 */
package com.solnolix.koalasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solnolix.koalasdk.dataObject.SleepLogRawCache;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** The connect errors, the cache folder's owner, and how a day's log is asked for. */
public class ConnectAndDownloadRulesTest extends KoalaTestBase {

    @Test
    public void connectFailsOnAnEmptyOrUnseenAddress() {
        // The error from this first empty address comes before any scan and is cleared by
        // events.clear() below, along with anything the scan reported.
        sdk.connectKoala("");
        sdk.scanKoala(true);
        mat.advertise();
        idle();
        events.clear();
        // An address the scan never saw first reports status 3 with an empty description and then
        // status 2 Device not found. An empty address reports status 2 at once, needing no idle.
        sdk.connectKoala("AA:BB:CC:DD:EE:FF");
        idle();
        assertEquals(List.of("connection 3 ", "connection 2 Device not found"), events);
        events.clear();
        sdk.connectKoala("");
        assertEquals(List.of("connection 2 Invalid Mac Address"), events);
    }

    @Test
    public void aDifferentMatEmptiesTheCacheFolderAndTheSameOneKeepsIt() throws Exception {
        // mac.txt names the last mat connected. A different address there makes connect empty the
        // folder and write the new address. A reconnect to the same address leaves the folder's
        // files alone.
        Files.write(new File(cache, "mac.txt").toPath(), "AA:BB:CC:DD:EE:FF".getBytes());
        File log = new File(cache, "20260301");
        assertTrue(log.createNewFile());
        connect();
        assertFalse(log.exists());
        assertEquals(ADDRESS, new String(Files.readAllBytes(new File(cache, "mac.txt").toPath())));

        assertTrue(log.createNewFile());
        sdk.disconnectKoala();
        idle();
        connect();
        assertTrue(log.exists());
    }

    @Test
    public void aDayIsAskedForByItsBitOnlyWithinTheLastSixDays() {
        // Tomorrow gives -3 and eight days back gives -2. Six days back is accepted as bit 0x40 (1
        // shifted left by 6), so exactly one command is queued: 6340 with offset 0000 and length
        // f7.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 1);
        assertEquals(-3, sdk.downloadSleepLogByDay(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DATE)));
        day.add(Calendar.DATE, -8);
        assertEquals(-2, sdk.downloadSleepLogByDay(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DATE)));
        day.add(Calendar.DATE, 1);
        assertEquals(0, sdk.downloadSleepLogByDay(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DATE)));
        assertEquals("63400000f7FF", KoalaSDK.commandQueue.getCommand());
        assertNull(KoalaSDK.commandQueue.getCommand());
    }

    @Test
    public void yesterdayIsOneDayBackAfterTheClocksGoForward() {
        // The zone's offset makes it 14:00 now, so adding or removing an hour for daylight saving
        // cannot move today's date.
        int offset = afternoonOffset();
        Calendar yesterday = Calendar.getInstance(new SimpleTimeZone(offset, "Afternoon"));
        yesterday.add(Calendar.DATE, -1);
        // Daylight saving starts at 02:00 on yesterday's date and ends six months later. (month +
        // 6) % 12 keeps the end month in range, for example March (2) ends in September (8). Even
        // though today's midnight is only 23 hours after yesterday's, the request must still carry
        // yesterday's bit, 02.
        int month = yesterday.get(Calendar.MONTH);
        // Daylight saving began at 02:00 yesterday, so today's midnight is 23 hours after its.
        TimeZone.setDefault(new SimpleTimeZone(offset, "SpringForward", month, yesterday.get(Calendar.DATE), 0,
                7200000, (month + 6) % 12, 1, 0, 7200000));
        assertEquals(0, sdk.downloadSleepLogByDay(yesterday.get(Calendar.YEAR), month + 1, yesterday.get(Calendar.DATE)));
        assertEquals("63020000f7FF", KoalaSDK.commandQueue.getCommand());
    }

    @Test
    public void aLogThatCannotBeParsedIsReportedAndDropped() {
        // Hour 5 promises two records, then the log ends.
        String raw = log(hour(5, sleeping(0)).replaceFirst("0501", "0502")) + "ffff";
        // The header date 07ea 0c 10 is 2026-12-16, the date the error reports. raw.length()/2
        // turns hex digits into the byte count placed after offset 0000. The packet is counted,
        // the short hour makes parsing fail, and the cached raw for the day is emptied.
        String frame = String.format("230107ea0c10%04x%02x", 0, raw.length() / 2) + raw;
        sdk.dataReceived(bytes(frame));
        assertEquals(List.of("packet 1", "error 2026 12 16"), events);
        assertEquals("", SleepLogRawCache.getSleepLogRaw(2026, 12, 16).raw);
    }

    @Test
    public void aSavedLogWithoutItsMarkerFileIsStillRead() throws Exception {
        // The file goes straight into the cache folder with no marker file beside it. The day is
        // still read from it, and the missing marker comes back as -1.
        Files.write(new File(cache, "20260301").toPath(), log(hour(1, sleeping(0), sleeping(1))).getBytes());
        assertEquals("202603010100", sdk.getSleepBlockByDay(2026, 3, 1).get(0).blockId);
        assertEquals(-1, SleepLogRawCache.getSleepLogRaw(2026, 3, 1).ffMarker);
    }

    @Test
    public void aCachedDayResumesFromItsOpenHourOrItsLength() {
        Calendar today = Calendar.getInstance();
        int year = today.get(Calendar.YEAR), month = today.get(Calendar.MONTH) + 1, day = today.get(Calendar.DATE);
        // An hour whose record count is FF is still open: its count byte is asked for again.
        cacheLog(year, month, day, log(hour(4, sleeping(0)), "05ff" + sleeping(0)));
        // Reading the blocks loads the cached log. The open hour's count byte sits at byte 16: a
        // 6-byte header, then hour 4's 2 header bytes and 7-byte record, then the 05. That gives
        // the request day 01, offset 0010, length 01.
        sdk.getSleepBlockByDay(year, month, day);
        sdk.requestSleepLog(0);
        assertEquals("6301001001FF", KoalaSDK.commandQueue.getCommand());

        // reset() only drops the in-memory cache, and the log downloaded next is also saved to
        // disk. The later request therefore resumes at the saved length, asks for f7 bytes, and
        // finishes the day after one packet.
        SleepLogRawCache.reset();
        connect();
        sdk.requestSleepLog(0);
        idle();
        int length = SleepLogRawCache.getSleepLogRaw(year, month, day).raw.length() / 2;
        SleepLogRawCache.reset();
        events.clear();
        mat.written.clear();
        sdk.requestSleepLog(0);
        idle();
        assertEquals(List.of(String.format("6301%04xf7ff", length)), mat.written);
        assertEquals(List.of("packet 1", "completed " + year + " " + month + " " + day), events);
    }
}
