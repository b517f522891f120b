/*
 * Pins down how a day's raw log is put together from chunks and then read. SleepLogRaw.appendData
 * finds the end marker and handles overlapping resends. The SDK and SleepLogUtil turn cached logs
 * into blocks: short absences are bridged, long ones split a block, and a block through midnight
 * is joined with the next day. They also build per-minute details with missing readings, apply the
 * restful-stage limits, and average into 5-minute steps. Logs go straight into the cache through
 * KoalaTestBase.cacheLog, so no link is needed.
 */
package com.solnolix.koalasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solnolix.koalasdk.dataObject.KDetailSleepBlock;
import com.solnolix.koalasdk.dataObject.KSleepBlock;
import com.solnolix.koalasdk.dataObject.KTimeStamp;
import com.solnolix.koalasdk.dataObject.SleepLogRaw;
import com.solnolix.koalasdk.util.SleepLogUtil;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** How a log's end is found, and how records become blocks, details and 5-minute steps. */
public class SleepLogRulesTest extends KoalaTestBase {

    @Test
    public void theEndMarkerSkipsHeaderBytesFourAndFiveAndMaySpanTwoChunks() {
        SleepLogRaw raw = new SleepLogRaw();
        // appendData takes a byte offset, a byte count and the hex. It returns true only once ffff
        // appears past header bytes four and five, and the marker itself is never kept, leaving
        // the raw ending 0203.
        assertFalse(raw.appendData(0, 8, "07ea0c10ffff0a01"));
        assertEquals("07ea0c10ffff0a01", raw.raw);
        assertTrue(raw.appendData(8, 4, "0203ffff"));
        assertEquals("07ea0c10ffff0a010203", raw.raw);

        raw = new SleepLogRaw();
        // The marker's first ff ends one chunk and its second starts the next. The ff already
        // appended is taken back off, leaving the raw ending 0a.
        assertFalse(raw.appendData(0, 8, "07ea0c10ffff0aff"));
        assertTrue(raw.appendData(8, 4, "ff000000"));
        assertEquals("07ea0c10ffff0a", raw.raw);
    }

    @Test
    public void aResentChunkMayRunPastTheEndAndAOneByteChunkIsAppended() {
        SleepLogRaw raw = new SleepLogRaw();
        raw.raw = "07ea0c10ffff0a01";
        // Offset 6 overlaps the 8 bytes held, so the 2 repeated bytes are skipped and 0203 is
        // added. A 1-byte chunk at offset 10 is appended too, and neither chunk ends the log.
        assertFalse(raw.appendData(6, 4, "0a010203"));
        assertEquals("07ea0c10ffff0a010203", raw.raw);
        assertFalse(raw.appendData(10, 1, "04"));
        assertEquals("07ea0c10ffff0a01020304", raw.raw);
    }

    @Test
    public void aDayWhoseLogIsCutShortHasNoBlocksAndIsNotJoined() {
        // Hour 23 of March 1 promises two records and holds one.
        cacheLog(2026, 3, 1, log(hour(23, sleeping(59)).replaceFirst("1701", "1702")));
        cacheLog(2026, 3, 2, log(hour(0, sleeping(0), sleeping(1))));
        // A day whose last hour holds fewer records than it promised yields no blocks. March 2
        // then starts its own block at 00:00 instead of being joined to March 1.
        assertEquals(0, sdk.getSleepBlockByDay(2026, 3, 1).size());
        assertEquals("202603020000", sdk.getSleepBlockByDay(2026, 3, 2).get(0).blockId);
    }

    @Test
    public void shortAbsencesAreBridgedAndLongOnesSplitBlocks() {
        // Absent 9 minutes, then 40: only the first gap is under BLOCK_DISTANCE.
        cacheLog(2026, 3, 1, log(hour(1, sleeping(0), sleeping(1), sleeping(10), sleeping(11), sleeping(52))));
        // The short gap after 01:01 is bridged, so the first block runs to 01:12. The long gap
        // before 01:52 starts a second block.
        List<KSleepBlock> blocks = sdk.getSleepBlockByDay(2026, 3, 1);
        assertEquals(2, blocks.size());
        assertEquals("202603010100", blocks.get(0).blockId);
        assertEquals(12, blocks.get(0).endTime.minute);
        assertEquals("202603010152", blocks.get(1).blockId);
    }

    @Test
    public void aBlockThroughMidnightIsJoinedWithTheNextDay() {
        cacheLog(2026, 3, 1, log(hour(23, sleeping(50), sleeping(59))));
        cacheLog(2026, 3, 2, log(hour(0, sleeping(0), sleeping(9))));
        // A block running to 23:59 and the next day's block from 00:00 form one block, listed
        // under both days by its start id and ending at 00:10 on day 2. Its detail has 20 records:
        // 23:50-23:59 and 00:00-00:09.
        KSleepBlock block = sdk.getSleepBlockByDay(2026, 3, 1).get(0);
        assertEquals("202603012350", block.blockId);
        assertEquals(2, block.endTime.day);
        assertEquals(10, block.endTime.minute);
        assertEquals("202603012350", sdk.getSleepBlockByDay(2026, 3, 2).get(0).blockId);
        KDetailSleepBlock detail = sdk.getDetailSleepBlock("202603012350", false, false);
        assertEquals(20, (int) detail.recordCount);
        assertEquals(0, detail.sleepStage.length);
        assertEquals(-1, (int) detail.fallAsleepTime);
    }

    @Test
    public void recordsWithoutReadingsAndOpenHoursAreRead() {
        // Minute 1 has no bpm (7F), so a sleep record counts as absent; minute 2 has no
        // temperature (7F) and keeps the last one. Hour 2 is open: hours change at second FF.
        String noTemperature = sleeping(2).substring(0, 8) + "7f" + sleeping(2).substring(10);
        cacheLog(2026, 3, 1, log(hour(1, sleeping(0), record(1, 0x00, 0x7f, 0x30), noTemperature),
                "02ff" + sleeping(5) + "03ff" + sleeping(6)));
        // The whole day is per minute, so index 60 is 01:00. A bpm of 7f gives -1 and state 0, a
        // temperature of 7f keeps the previous 25, and a minute with no record has temperature
        // -99. Open hour 2 reads until a record's second is ff, here the next 03ff, so its records
        // land at 125 (02:05) and 186 (03:06).
        KDetailSleepBlock day = SleepLogUtil.getDetailSleepBlock(2026, 3, 1);
        assertEquals(Arrays.asList(2, 0, 2), Arrays.asList(day.sleepState).subList(60, 63));
        assertEquals(Arrays.asList(48, -1, 48), Arrays.asList(day.bpmValue).subList(60, 63));
        assertEquals(Arrays.asList(25, 25, 25, -99), Arrays.asList(day.temperature).subList(60, 64));
        assertEquals(2, (int) day.sleepState[125]);
        assertEquals(2, (int) day.sleepState[186]);
    }

    @Test
    public void restfulNeedsMovementAndBpmEachUnderItsOwnLimit() {
        // The limits are movement 5 and bpm 60, and the finally block puts back (20, 20, 30).
        // Movement 3 with bpm 50 gives stage 3. Movement 6, or bpm 61, is over its limit and
        // leaves stage 2.
        SleepLogUtil.setParameter(5, 60, 30);
        try {
            cacheLog(2026, 3, 1, log(hour(1, record(0, 0x00, 50, 3), record(1, 0x00, 50, 6), record(2, 0x00, 61, 3))));
            KDetailSleepBlock detail = sdk.getDetailSleepBlock("202603010100", true, false);
            assertEquals(Arrays.asList(3, 2, 2), Arrays.asList(detail.sleepStage));
        } finally {
            SleepLogUtil.setParameter(20, 20, 30);
        }
    }

    @Test
    public void fiveMinuteStepsAverageTheKnownValuesOfPaddedWindows() {
        KDetailSleepBlock block = new KDetailSleepBlock();
        block.startTime = new KTimeStamp();
        block.startTime.minute = 2;
        block.endTime = new KTimeStamp();
        block.endTime.minute = 8;
        block.is5MinuteBlock = false;
        block.sleepState = new Integer[]{1, 2, 0, 3, 1, 1};
        block.movementCount = new Integer[]{10, -1, 20, 5, 6, 7};
        block.snoreCount = new Integer[]{-1, -1, -1, -1, -1, -1};
        block.temperature = new Integer[]{24, 26, -99, 20, 22, 24};
        block.bpmValue = new Integer[]{30, 31, 32, 33, 34, 35};
        block.sleepStage = new Integer[]{1, 3, 0, 2, 1, 1};
        // Start minute 2 pads the first window, so it holds minutes 2-4 and the second holds 5-7.
        // Averages skip -1 and -99: movement (10 + 20) / 2 = 15 and 6, temperature (24 + 26) / 2 =
        // 25 and 22. Snore is all -1, so it stays -1. State and stage take each window's largest
        // value, 2 and 3 for state, 3 and 2 for stage. Converting an already converted block
        // returns that same object.
        KDetailSleepBlock five = sdk.convert5MinuteBlock(block);
        assertEquals(Arrays.asList(2, 3), Arrays.asList(five.sleepState));
        assertEquals(Arrays.asList(15, 6), Arrays.asList(five.movementCount));
        assertEquals(Arrays.asList(-1, -1), Arrays.asList(five.snoreCount));
        assertEquals(Arrays.asList(25, 22), Arrays.asList(five.temperature));
        assertEquals(Arrays.asList(31, 34), Arrays.asList(five.bpmValue));
        assertEquals(Arrays.asList(3, 2), Arrays.asList(five.sleepStage));
        assertTrue(five == sdk.convert5MinuteBlock(five));
    }
}
