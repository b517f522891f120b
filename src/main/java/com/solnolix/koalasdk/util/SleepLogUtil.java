/*
 * Turns one day's raw hex sleep log into per-minute arrays and then into sleep blocks.
 * getDetailSleepBlock(int,int,int) parses the log from SleepLogRawCache into arrays of 1440 slots,
 * one per minute of the day. getSleepBlockByDay runs the state column through getTimeStamp,
 * replaceShortAbsence, mergeState and getSleepBlocks in that order, then joins blocks that touch
 * midnight with the neighbouring days. getDetailSleepBlock(String, ...) finds a block by its id
 * and slices the per-minute data for it, and convert5MinuteBlock folds that slice into 5-minute
 * buckets. Three static thresholds, shared by every call and changed through setParameter, steer
 * the gap filling and the stage scoring.
 */
package com.solnolix.koalasdk.util;

import android.os.Environment;
import android.util.Log;

import com.solnolix.koalasdk.dataObject.KDetailSleepBlock;
import com.solnolix.koalasdk.dataObject.KSleepBlock;
import com.solnolix.koalasdk.dataObject.KTimeStamp;
import com.solnolix.koalasdk.dataObject.SleepLogRaw;
import com.solnolix.koalasdk.dataObject.SleepLogRawCache;
import com.solnolix.koalasdk.dataObject.SleepLogState;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SleepLogUtil {

    /**
     * getSleepState calls a sleep minute restful only when its bpm is below this value and its
     * movement is below RESTFUL_MOVEMENT. The field is static, so a setParameter call changes it
     * for every later call.
     */
    static int RESTFUL_BPM = 10;
    static int RESTFUL_MOVEMENT = 10;
    /**
     * replaceShortAbsence relabels an absence entry when the next state change comes fewer than
     * this many minutes later. With the default of 10, a 9-minute gap is absorbed and a 10-minute
     * gap is kept.
     */
    static int BLOCK_DISTANCE = 10;

    /**
     * The arguments come in the order movement, bpm, distance, which differs from the order of the
     * fields. The values take effect at once for all later calls, are not range-checked and are
     * echoed to standard output.
     */
    public static void setParameter(int restfulMovement, int restfulBpm, int blockDistance) {
        RESTFUL_BPM = restfulBpm;
        RESTFUL_MOVEMENT = restfulMovement;
        BLOCK_DISTANCE = blockDistance;

        System.out.println("RESTFUL_BPM set :" + RESTFUL_BPM);
        System.out.println("RESTFUL_MOVEMENT set :" + RESTFUL_MOVEMENT);
        System.out.println("BLOCK_DISTANCE set :" + BLOCK_DISTANCE);
    }


    /**
     * Compresses a per-minute state array into change points: each entry holds the first minute of
     * a run and that run's state. A closing entry is added at the last index. For example,
     * [0,0,2,2,2] gives (0,0), (2,2), (4,2). For [0,0,2,2,1] the last minute is both a change and
     * the end, so (4,1) is added twice. An empty array gives an empty list.
     */
    public static List<SleepLogState> getTimeStamp(Integer[] input) {
        List<SleepLogState> arrayList = new ArrayList<SleepLogState>();

        // None of the states the parsers store is -100, so index 0 always opens the first entry.
        int lastState = -100;
        for (int i = 0; i < input.length; i++) {

            int state = input[i];
            if (lastState != state) {
                SleepLogState sleepLogState = new SleepLogState();
                sleepLogState.minuteOfDay = i;
                sleepLogState.state = state;
                arrayList.add(sleepLogState);
                lastState = state;
            }

            // With the 1440-slot arrays from the parsers, this closing entry lands at minute 1439.
            // mergeState and getSleepBlocks use it as the end of the day's last run.
            if (i == (input.length - 1)) {
                SleepLogState sleepLogState = new SleepLogState();
                sleepLogState.minuteOfDay = i;
                sleepLogState.state = state;
                arrayList.add(sleepLogState);
            }
        }

        return arrayList;
    }

    /**
     * Works in place on a getTimeStamp list and needs at least two entries, because the last step
     * reads the entry before it. For example, with BLOCK_DISTANCE 10, an absence at minute 100
     * followed by a change at minute 105 is relabelled 10. If the change came at minute 110
     * instead, the absence would stay.
     */
    public static void replaceShortAbsence(List<SleepLogState> input) {


        for (int i = 0; i < input.size(); i++) {

            // The closing entry takes the state of the entry before it. That entry was already
            // handled in the previous iteration, so it may already carry the relabelled 10.
            if (i == (input.size() - 1)) {
                SleepLogState psl = input.get(i - 1);
                SleepLogState nsl = input.get(i);
                nsl.state = psl.state;

                continue;
            }
            SleepLogState psl = input.get(i);
            SleepLogState nsl = input.get(i + 1);
            // Only an absence that is followed by a present state is considered. An absence before
            // another absence, or at the end of the list, is left as it is.
            if (psl.state == 0 && nsl.state != 0) {
                int p = nsl.minuteOfDay - psl.minuteOfDay;
                if (p < BLOCK_DISTANCE) {
                    // The value 10 is non-zero, so mergeState treats the entry as part of the
                    // surrounding present run. hasState is asked only about 2 and 3, so a 10 does
                    // not by itself make that run 12.
                    psl.state = 10;
                }
            }
        }

    }

    /**
     * Does a linear scan and returns on the first match. An empty list gives false.
     */
    public static boolean hasState(List<SleepLogState> input, int state) {
        for (int i = 0; i < input.size(); i++) {
            SleepLogState psl = input.get(i);
            if (psl.state == state) {
                return true;
            }
        }

        return false;
    }


    //clean up sleep log
    public static List<SleepLogState> mergeState(List<SleepLogState> input) {
        // Collapses each run of consecutive non-zero entries into one entry at the run's first
        // minute and keeps every state-0 entry as it is. For example, (0,0), (120,2), (130,1),
        // (400,0), (1439,0) becomes (0,0), (120,12), (400,0), (1439,0). The input must not be
        // empty, because the step that pads the end reads the last result entry.
        List<SleepLogState> finalState = new ArrayList<SleepLogState>();
        List<SleepLogState> currentState = new ArrayList<SleepLogState>();
        for (int i = 0; i < input.size(); i++) {

            SleepLogState psl = input.get(i);

            // A state-0 entry closes the current run, and the run's summary is written before the
            // absence so that the list stays in minute order.
            if (psl.state == 0) {
                if (currentState.size() != 0) {

                    SleepLogState firstState = currentState.get(0);
                    SleepLogState sleepLogState;
                    // A run gets 12 when it holds any 2 or 3 and gets 11 otherwise. The summary
                    // takes the minute of the run's first entry, so the minutes inside the run are
                    // dropped.
                    if (hasState(currentState, 2) == false && hasState(currentState, 3) == false) {
                        sleepLogState = new SleepLogState();
                        sleepLogState.minuteOfDay = firstState.minuteOfDay;
                        sleepLogState.state = 11;
                    } else {
                        sleepLogState = new SleepLogState();
                        sleepLogState.minuteOfDay = firstState.minuteOfDay;
                        sleepLogState.state = 12;
                    }

                    finalState.add(sleepLogState);
                    currentState.clear();
                }
                finalState.add(psl);
            } else {
                currentState.add(psl);
            }

        }

        // the log ends while still present
        if (currentState.size() != 0) {
            // A run still open at the end is summarised the same way as above. Its single entry
            // then sits at the run's first minute, so the last entry no longer reaches minute
            // 1439.
            SleepLogState firstState = currentState.get(0);
            SleepLogState sleepLogState;

            if (hasState(currentState, 2) || hasState(currentState, 3)) {
                sleepLogState = new SleepLogState();
                sleepLogState.minuteOfDay = firstState.minuteOfDay;
                sleepLogState.state = 12;
            } else {
                sleepLogState = new SleepLogState();
                sleepLogState.minuteOfDay = firstState.minuteOfDay;
                sleepLogState.state = 11;
            }

            finalState.add(sleepLogState);
            currentState.clear();
        }

        // Makes sure the list ends at minute 1439 so that getSleepBlocks has an end point. For
        // example, a final run summarised as (1300,12) gets (1439,12) appended, which yields a
        // block from 21:40 to 23:59. That 23:59 end is what getSleepBlockByDay looks for when it
        // joins blocks across midnight.
        SleepLogState finalSL = finalState.get(finalState.size() - 1);
        if (finalSL.minuteOfDay != 1439) {
            SleepLogState sleepLogState = new SleepLogState();
            sleepLogState.minuteOfDay = 1439;
            sleepLogState.state = finalSL.state;
            finalState.add(sleepLogState);
        }

        return finalState;
    }

    /**
     * Each entry with state 12 becomes one block, running from its minute to the minute of the
     * next entry, with both ends stamped on the given date. Entries with 11, 0 or any other state
     * produce no block.
     */
    public static List<KSleepBlock> getSleepBlocks(List<SleepLogState> input, int year, int month, int day) {
        List<KSleepBlock> finalBlock = new ArrayList<KSleepBlock>();
        for (int i = 0; i < input.size(); i++) {

            // The last entry has no successor, so it can only serve as the end of the block before
            // it.
            if (i == (input.size() - 1)) {
                continue;
            }
            SleepLogState psl = input.get(i);
            SleepLogState nsl = input.get(i + 1);

            if (psl.state == 12) {
                // mean that sleep

                KSleepBlock kSleepBlock = new KSleepBlock();
                KTimeStamp start = new KTimeStamp();
                KTimeStamp end = new KTimeStamp();
                start.year = year;
                start.month = month;
                start.day = day;
                // Splits the minute of the day into hour and minute, for example 1350 becomes
                // 22:30.
                start.hour = psl.minuteOfDay / 60;
                start.minute = psl.minuteOfDay % 60;

                kSleepBlock.startTime = start;

                end.year = year;
                end.month = month;
                end.day = day;
                end.hour = nsl.minuteOfDay / 60;
                end.minute = nsl.minuteOfDay % 60;

                kSleepBlock.endTime = end;

                // The id is twelve digits: year, month, day, hour and minute of the start. For
                // example, a block starting at minute 1350 has an id ending in 2230.
                // getDetailSleepBlock(String, ...) reads only the first eight digits back to find
                // the date.
                kSleepBlock.blockId = String.format("%04d%02d%02d%02d%02d", start.year, start.month, start.day, start.hour, start.minute);

                finalBlock.add(kSleepBlock);

            }
        }

        return finalBlock;
    }

    /**
     * Runs the same pipeline as getSleepBlockByDay for the day before or after the given date,
     * without the midnight joining. That keeps the neighbour lookup to a single step instead of
     * recursing.
     */
    public static List<KSleepBlock> getSleepBlockByDayInternal(int year, int month, int day, boolean isPrevious) {

        // The Calendar uses the default time zone and is used only for date arithmetic. Clearing
        // the time fields means only the date carries through add.
        Calendar date = Calendar.getInstance();
        date.set(Calendar.YEAR, year);
        date.set(Calendar.MONTH, month - 1); //calendar use zero base month
        date.set(Calendar.DAY_OF_MONTH, day);

        date.set(Calendar.HOUR_OF_DAY, 0);  //Set back to zero to make sure there is no time component
        date.set(Calendar.MINUTE, 0);  //Set back to zero to make sure there is no time component
        date.set(Calendar.SECOND, 0);  //Set back to zero to make sure there is no time component
        date.set(Calendar.MILLISECOND, 0);  //Set back to zero to make sure there is no time component


        // Calendar.add rolls over month and year ends, so going back from day 1 gives the last day
        // of the previous month.
        if (isPrevious == true) {
            date.add(Calendar.DATE, -1);
        } else {
            date.add(Calendar.DATE, 1);
        }

        year = date.get(Calendar.YEAR);
        month = date.get(Calendar.MONTH) + 1;
        day = date.get(Calendar.DAY_OF_MONTH);

        // When the neighbour's log cannot be parsed, getDetailSleepBlock returns null and this
        // method returns an empty list, which leaves the boundary block unjoined.
        KDetailSleepBlock kDetailSleepBlock = getDetailSleepBlock(year, month, day);
        if (kDetailSleepBlock == null) return new ArrayList<KSleepBlock>();
        List<SleepLogState> timestamp = getTimeStamp(kDetailSleepBlock.sleepState);

        replaceShortAbsence(timestamp);

        List<SleepLogState> merged = mergeState(timestamp);
        List<KSleepBlock> sleepBlocks = getSleepBlocks(merged, year, month, day);


        return sleepBlocks;
    }


    public static void printTimeStamp(List<SleepLogState> input) {
        for (SleepLogState sl : input) {
        }
    }

    /**
     * Builds the day's blocks, then extends the first block backwards and the last block forwards
     * when they run into midnight. Because of that, a returned block can carry a start or end date
     * that differs from the requested one. An unparsable log gives an empty list.
     */
    public static List<KSleepBlock> getSleepBlockByDay(int year, int month, int day) {

        KDetailSleepBlock kDetailSleepBlockDay = getDetailSleepBlock(year, month, day);
        if (kDetailSleepBlockDay == null) return new ArrayList<KSleepBlock>();
        List<SleepLogState> timestamp = getTimeStamp(kDetailSleepBlockDay.sleepState);

        replaceShortAbsence(timestamp);

        List<SleepLogState> merged = mergeState(timestamp);
        List<KSleepBlock> sleepBlocks = getSleepBlocks(merged, year, month, day);

        if (sleepBlocks.size() > 0) {
            //we will check whether a boundary block need to be merge
            KSleepBlock first = sleepBlocks.get(0);
            // With a single block, first and last are the same object, so both joins below can
            // apply to it.
            KSleepBlock last = sleepBlocks.get(sleepBlocks.size() - 1);

            // Only a block that starts exactly at 00:00 can continue one from the previous day.
            // That happens when minute 0 begins a present run.
            if (first.startTime.hour == 0 && first.startTime.minute == 0) {
                List<KSleepBlock> sleepBlocksPreviousDay = getSleepBlockByDayInternal(year, month, day, true);

                if (sleepBlocksPreviousDay.size() > 0) {
                    KSleepBlock lastPreviousDay = sleepBlocksPreviousDay.get(sleepBlocksPreviousDay.size() - 1);
                    // An end at 23:59 comes from the padding in mergeState, which means the
                    // previous day's log finished inside a sleep run.
                    if (lastPreviousDay.endTime.hour == 23 && lastPreviousDay.endTime.minute == 59) {
                        //merge the block
                        first.startTime = lastPreviousDay.startTime;
                        // The joined block takes the previous day's start and id. That day's
                        // getSleepBlockByDay keeps the same id on its extended last block, so
                        // getDetailSleepBlock(String, ...) reaches the joined block through the
                        // earlier date.
                        first.blockId = lastPreviousDay.blockId;
                    }
                }

            }

            // Only the end of the last block is moved. The id stays tied to this day's start.
            if (last.endTime.hour == 23 && last.endTime.minute == 59) {
                List<KSleepBlock> sleepBlocksNextDay = getSleepBlockByDayInternal(year, month, day, false);

                if (sleepBlocksNextDay.size() > 0) {
                    KSleepBlock firstNextDay = sleepBlocksNextDay.get(0);
                    // The next day's first block must start at 00:00 to count as a continuation.
                    // Only its end is copied, so the block now ends on the following date.
                    if (firstNextDay.startTime.hour == 0 && firstNextDay.startTime.minute == 0) {
                        //merge the block
                        last.endTime = firstNextDay.endTime;
                    }
                }
            }
        }

        return sleepBlocks;
    }

    /**
     * Rebuilds the blocks for the date encoded in the id and returns per-minute data for the block
     * whose id matches exactly, or null if none matches. The sleepStage column is filled only when
     * computeSleepStage is set. fallAsleepTime is -1 unless computeFallAsleepTime is set.
     */
    public static KDetailSleepBlock getDetailSleepBlock(String blockId, boolean computeSleepStage, boolean computeFallAsleepTime) {

        // Integer.parseInt throws NumberFormatException for non-digits, and an id shorter than
        // eight characters throws StringIndexOutOfBoundsException.
        int year = Integer.parseInt(blockId.substring(0, 4));
        int month = Integer.parseInt(blockId.substring(4, 6));
        int day = Integer.parseInt(blockId.substring(6, 8));

        List<KSleepBlock> arrayList = getSleepBlockByDay(year, month, day);

        KSleepBlock sb = null;
        for (int count = 0; count < arrayList.size(); count++) {
            sb = arrayList.get(count);
            // Only ids present after the midnight joining can match. A block whose id was replaced
            // by the previous day's id is found only through that earlier date.
            if (blockId.equals(sb.blockId) == false) {
                continue;
            }

            KDetailSleepBlock result = new KDetailSleepBlock();
            List<Integer> sleepState = new ArrayList<Integer>();
            List<Integer> movementCount = new ArrayList<Integer>();
            List<Integer> snoreCount = new ArrayList<Integer>();
            List<Integer> temperature = new ArrayList<Integer>();
            List<Integer> bpmValue = new ArrayList<Integer>();
            List<Integer> sleepStage = new ArrayList<Integer>();

            // Data for the start date is parsed again here, separately from the parse done inside
            // getSleepBlockByDay.
            KDetailSleepBlock startDetail = getDetailSleepBlock(sb.startTime.year, sb.startTime.month, sb.startTime.day);
            KDetailSleepBlock endDetail = null;

            // Both indexes are minutes of the day, 0 to 1439, on their own dates.
            int startIndex = sb.startTime.hour * 60 + sb.startTime.minute;
            int endIndex = sb.endTime.hour * 60 + sb.endTime.minute;
            // The block lies within one date when all three date fields match, so a single day's
            // arrays cover it.
            if (sb.startTime.year == sb.endTime.year && sb.startTime.month == sb.endTime.month && sb.startTime.day == sb.endTime.day) {
                // The end minute is normally excluded. An end of 1439 becomes 1440 so that the
                // day's last minute is included. For example, 22:30 to 23:59 gives indexes 1350 to
                // 1439, which is 90 records.
                if (endIndex == 1439) {  //to include the last record.
                    endIndex = 1440;
                }
                for (int i = startIndex; i < endIndex; i++) {
                    sleepState.add(startDetail.sleepState[i]);
                    movementCount.add(startDetail.movementCount[i]);
                    snoreCount.add(startDetail.snoreCount[i]);
                    temperature.add(startDetail.temperature[i]);
                    bpmValue.add(startDetail.bpmValue[i]);
                    if (computeSleepStage == true) {
                        sleepStage.add(getSleepState(startDetail.sleepState[i], startDetail.movementCount[i], startDetail.bpmValue[i]));
                    }
                }

            } else {
                // A block crossing midnight takes the start day from startIndex to 1439, then the
                // end day from 0 up to endIndex, excluding endIndex. For example, 22:30 to 07:00
                // gives 90 + 420 = 510 records.
                endDetail = getDetailSleepBlock(sb.endTime.year, sb.endTime.month, sb.endTime.day);
                for (int i = startIndex; i < 1440; i++) {
                    sleepState.add(startDetail.sleepState[i]);
                    movementCount.add(startDetail.movementCount[i]);
                    snoreCount.add(startDetail.snoreCount[i]);
                    temperature.add(startDetail.temperature[i]);
                    bpmValue.add(startDetail.bpmValue[i]);
                    if (computeSleepStage == true) {
                        sleepStage.add(getSleepState(startDetail.sleepState[i], startDetail.movementCount[i], startDetail.bpmValue[i]));
                    }
                }

                if (endIndex == 1439) {  //to include the last record.
                    endIndex = 1440;
                }

                for (int i = 0; i < endIndex; i++) {
                    sleepState.add(endDetail.sleepState[i]);
                    movementCount.add(endDetail.movementCount[i]);
                    snoreCount.add(endDetail.snoreCount[i]);
                    temperature.add(endDetail.temperature[i]);
                    bpmValue.add(endDetail.bpmValue[i]);
                    if (computeSleepStage == true) {
                        sleepStage.add(getSleepState(endDetail.sleepState[i], endDetail.movementCount[i], endDetail.bpmValue[i]));
                    }
                }

            }

            result.sleepState = sleepState.toArray(new Integer[sleepState.size()]);
            result.movementCount = movementCount.toArray(new Integer[movementCount.size()]);
            result.snoreCount = snoreCount.toArray(new Integer[snoreCount.size()]);
            result.temperature = temperature.toArray(new Integer[temperature.size()]);
            result.bpmValue = bpmValue.toArray(new Integer[bpmValue.size()]);
            // When computeSleepStage is false, sleepStage is an empty array, not one of
            // recordCount length.
            result.sleepStage = sleepStage.toArray(new Integer[sleepStage.size()]);

            result.blockId = blockId;
            result.startTime = sb.startTime;
            result.endTime = sb.endTime;
            // recordCount equals the number of minutes copied, so it matches the length of every
            // column except an uncomputed sleepStage.
            result.recordCount = result.sleepState.length;
            result.is5MinuteBlock = false;

            // Counts the minutes before the first state 2 or 3. For example, states 1, 0, 1, 2
            // give 3. A block with no 2 or 3 at all gets the full record count.
            if (computeFallAsleepTime == true) {
                result.fallAsleepTime = 0;

                // count the minutes before the first sleep or apnea record
                for (int sStage : result.sleepState) {
                    if (sStage == 2 || sStage == 3) {
                        // fall sleep
                        break;
                    } else {
                        result.fallAsleepTime++;
                    }
                }

            } else {
                result.fallAsleepTime = -1;
            }

            return result;

        }

        return null;
    }

    /**
     * Scores one minute. For example, with the defaults of 10, state 2 with movement 5 and bpm 8
     * gives 3, while movement 12 gives 2. Apnea (3) is scored exactly like sleep.
     */
    public static int getSleepState(int state, int movement, int bpm) {
        if (state == 0) {
            return 0; //absence
        } else if (state == 1) {
            return 1; // move
        } else if (state == 2 || state == 3) //state 2  (sleep), ( state 3 - apnea will be treated the same as sleep)
        {
            if (movement < RESTFUL_MOVEMENT && bpm < RESTFUL_BPM) {
                return 3;   //restful
            } else {
                return 2; //sleep
            }
        } else {
            return -1;  //error
        }
    }

    /**
     * Returns the integer mean of the values that differ from errorCode, or errorCode when all
     * five are missing. Missing values neither count nor add.
     */
    public static int avg(int value1, int value2, int value3, int value4, int value5, int errorCode) {
        int count = 0;
        int sum = 0;

        if (value1 != errorCode) {
            count++;
            sum += value1;
        }

        if (value2 != errorCode) {
            count++;
            sum += value2;
        }

        if (value3 != errorCode) {
            count++;
            sum += value3;
        }

        if (value4 != errorCode) {
            count++;
            sum += value4;
        }

        if (value5 != errorCode) {
            count++;
            sum += value5;
        }

        if (count > 0) {
            // Integer division truncates. For example, 10, -1, 12, -1, 15 with errorCode -1 gives
            // 37 / 3 = 12.
            return sum / count;
        } else {
            return errorCode;
        }
    }

    /**
     * Returns the largest value that differs from errorCode. The maximum starts at 0, so when all
     * five are missing or none is above 0, the result is 0.
     */
    public static int biggest(int value1, int value2, int value3, int value4, int value5, int errorCode) {
        int biggest = 0;
        if (value1 != errorCode) {
            if (value1 > biggest) {
                biggest = value1;
            }
        }

        if (value2 != errorCode) {
            if (value2 > biggest) {
                biggest = value2;
            }
        }

        if (value3 != errorCode) {
            if (value3 > biggest) {
                biggest = value3;
            }
        }

        if (value4 != errorCode) {
            if (value4 > biggest) {
                biggest = value4;
            }
        }

        if (value5 != errorCode) {
            if (value5 > biggest) {
                biggest = value5;
            }
        }

        return biggest;
    }

    /**
     * Any index outside the array, including the negative padding indexes from
     * convert5MinuteBlock, reads as errorcode. That lets a partial bucket average or maximise only
     * over its real minutes.
     */
    public static int getValue(int index, Integer[] input, int errorcode) {
        if (index < 0 || index >= input.length) {
            return errorcode;
        } else {
            return input[index];
        }
    }

    //convert 1-minute block to 5-minute block.
    public static KDetailSleepBlock convert5MinuteBlock(KDetailSleepBlock sleepDetailBlock) {
        // A block already marked as 5-minute is returned as the same object, so converting twice
        // is harmless.
        if (sleepDetailBlock.is5MinuteBlock == true) {
            return sleepDetailBlock;
        }

        // Pads both ends so that the buckets line up with clock times that are multiples of five
        // minutes. For example, a start at minute 32 gives padFront 2, so the first bucket covers
        // :30 to :34 with three real records. An end at minute 47 gives padEnd 3.
        int padFront = sleepDetailBlock.startTime.minute % 5;
        int padEnd = 5 - (sleepDetailBlock.endTime.minute % 5);

        // An end already on a multiple of five would otherwise add a whole bucket of padding.
        if (padEnd == 5) {
            padEnd = 0;
        }

        // The loop runs from -padFront to the record count plus padEnd, one bucket per step of
        // five. For example, 75 records with pads of 2 and 3 give 80 slots, which is 16 buckets.
        int startIndex = 0 - padFront;
        int endIndex = sleepDetailBlock.sleepState.length + padEnd;

        List<Integer> sleepStateList = new ArrayList<Integer>();
        List<Integer> movementCountList = new ArrayList<Integer>();
        List<Integer> snoreCountList = new ArrayList<Integer>();
        List<Integer> temperatureList = new ArrayList<Integer>();
        List<Integer> bpmValueList = new ArrayList<Integer>();
        List<Integer> sleepStageList = new ArrayList<Integer>();

        int value1, value2, value3, value4, value5, value;

        //sleep state
        for (int i = startIndex; i < endIndex; i += 5) {

            // A state bucket takes the maximum of its minutes rather than an average, so it holds
            // a state code that actually occurs in the bucket.
            value1 = getValue(i, sleepDetailBlock.sleepState, -1);
            value2 = getValue(i + 1, sleepDetailBlock.sleepState, -1);
            value3 = getValue(i + 2, sleepDetailBlock.sleepState, -1);
            value4 = getValue(i + 3, sleepDetailBlock.sleepState, -1);
            value5 = getValue(i + 4, sleepDetailBlock.sleepState, -1);

            value = biggest(value1, value2, value3, value4, value5, -1);
            sleepStateList.add(value);

        }

        //movementCount
        for (int i = startIndex; i < endIndex; i += 5) {

            // -1 is the same marker the parsers store for a missing movement, so missing minutes
            // are left out of the average instead of pulling it down.
            value1 = getValue(i, sleepDetailBlock.movementCount, -1);
            value2 = getValue(i + 1, sleepDetailBlock.movementCount, -1);
            value3 = getValue(i + 2, sleepDetailBlock.movementCount, -1);
            value4 = getValue(i + 3, sleepDetailBlock.movementCount, -1);
            value5 = getValue(i + 4, sleepDetailBlock.movementCount, -1);

            value = avg(value1, value2, value3, value4, value5, -1);
            movementCountList.add(value);

        }

        //snoreCount
        for (int i = startIndex; i < endIndex; i += 5) {

            // Snore uses the same -1 missing marker as movement and the same averaging.
            value1 = getValue(i, sleepDetailBlock.snoreCount, -1);
            value2 = getValue(i + 1, sleepDetailBlock.snoreCount, -1);
            value3 = getValue(i + 2, sleepDetailBlock.snoreCount, -1);
            value4 = getValue(i + 3, sleepDetailBlock.snoreCount, -1);
            value5 = getValue(i + 4, sleepDetailBlock.snoreCount, -1);

            value = avg(value1, value2, value3, value4, value5, -1);
            snoreCountList.add(value);

        }

        //temperature
        for (int i = startIndex; i < endIndex; i += 5) {

            // Temperature uses -99 as its missing marker, matching the value createMap fills into
            // unrecorded minutes, because -1 is not used for it.
            value1 = getValue(i, sleepDetailBlock.temperature, -99);
            value2 = getValue(i + 1, sleepDetailBlock.temperature, -99);
            value3 = getValue(i + 2, sleepDetailBlock.temperature, -99);
            value4 = getValue(i + 3, sleepDetailBlock.temperature, -99);
            value5 = getValue(i + 4, sleepDetailBlock.temperature, -99);

            value = avg(value1, value2, value3, value4, value5, -99);
            temperatureList.add(value);

        }

        //bpmValueList
        for (int i = startIndex; i < endIndex; i += 5) {

            // A bpm of -1 means the parser found no reading for that minute, so those minutes are
            // left out of the average.
            value1 = getValue(i, sleepDetailBlock.bpmValue, -1);
            value2 = getValue(i + 1, sleepDetailBlock.bpmValue, -1);
            value3 = getValue(i + 2, sleepDetailBlock.bpmValue, -1);
            value4 = getValue(i + 3, sleepDetailBlock.bpmValue, -1);
            value5 = getValue(i + 4, sleepDetailBlock.bpmValue, -1);

            value = avg(value1, value2, value3, value4, value5, -1);
            bpmValueList.add(value);

        }

        //sleepStageList
        for (int i = startIndex; i < endIndex; i += 5) {

            // Stage buckets also take the maximum, so a bucket holding any restful minute (3)
            // reports 3.
            value1 = getValue(i, sleepDetailBlock.sleepStage, -1);
            value2 = getValue(i + 1, sleepDetailBlock.sleepStage, -1);
            value3 = getValue(i + 2, sleepDetailBlock.sleepStage, -1);
            value4 = getValue(i + 3, sleepDetailBlock.sleepStage, -1);
            value5 = getValue(i + 4, sleepDetailBlock.sleepStage, -1);

            value = biggest(value1, value2, value3, value4, value5, -1);
            sleepStageList.add(value);

        }

        KDetailSleepBlock result = new KDetailSleepBlock();
        result.sleepState = sleepStateList.toArray(new Integer[sleepStateList.size()]);
        result.movementCount = movementCountList.toArray(new Integer[movementCountList.size()]);
        result.snoreCount = snoreCountList.toArray(new Integer[snoreCountList.size()]);
        result.temperature = temperatureList.toArray(new Integer[temperatureList.size()]);
        result.bpmValue = bpmValueList.toArray(new Integer[bpmValueList.size()]);
        result.sleepStage = sleepStageList.toArray(new Integer[sleepStageList.size()]);
        result.blockId = sleepDetailBlock.blockId;
        // The start and end timestamps are the same objects as in the source block, not copies.
        result.startTime = sleepDetailBlock.startTime;
        result.endTime = sleepDetailBlock.endTime;
        // recordCount now counts buckets, not minutes.
        result.recordCount = result.sleepState.length;
        result.is5MinuteBlock = true;
        // fallAsleepTime is copied unchanged, so it still counts minutes.
        result.fallAsleepTime = sleepDetailBlock.fallAsleepTime;

        return result;
    }


    /**
     * The external storage path is resolved once, when the class is loaded.
     */
    public static String root = Environment.getExternalStorageDirectory().toString();
    public static String folder = "/KOALA-Extracted/";

    // parses the raw log of a day like getDetailSleepBlock and also dumps every record into a text file
    public static KDetailSleepBlock validate(int year, int month, int day) {
        // Each call rewrites the day's dump file from the start. Unlike getDetailSleepBlock, this
        // parse maps byte 14 to sleep, and it also treats a bpm of 255 during sleep as absence.
        KDetailSleepBlock kDetailSleepBlock = new KDetailSleepBlock();

        try {
            File dir = new File(root + folder);
            dir.mkdirs();

            // The file is named from the date as eight digits plus .txt. FileWriter without append
            // truncates any earlier dump for the same day.
            String fileName = String.format("%04d%02d%02d", year, month, day) + ".txt";
            File logFile = new File(root + folder + fileName);

            FileWriter fw = new FileWriter(logFile.getAbsoluteFile());
            BufferedWriter bw = new BufferedWriter(fw);

            SleepLogRaw sleepLogRaw = SleepLogRawCache.getSleepLogRaw(year, month, day);

            // Minutes with no record keep these defaults: state 0, -1 for bpm, snore and movement,
            // and -99 for temperature.
            kDetailSleepBlock.sleepState = createMap(0);
            kDetailSleepBlock.bpmValue = createMap(-1);
            kDetailSleepBlock.temperature = createMap(-99);
            kDetailSleepBlock.snoreCount = createMap(-1);
            kDetailSleepBlock.movementCount = createMap(-1);

            if (sleepLogRaw != null) {
                String data = sleepLogRaw.raw;
                int length = data.length();

                int hour = -1;
                int record = -1;
                int minute = -1;
                int second = -1;
                int sleepState = -1;
                int bpm = -1;
                int temperature = -1;
                int snore = -1;
                int movement = -1;

                // Parsing starts at character 12, skipping the leading characters before the first
                // hour header. Each hour header is 4 hex characters: the hour, then the record
                // count. Each record is 14 hex characters.
                int headIndex = 12;
                // Starting lastTemp at 127 means minutes before the first real reading store 127.
                int lastTemp = 127;

                while (headIndex < length) {
                    // A header cut short by the end of the string logs the whole raw log, closes
                    // the writer and returns null.
                    if (headIndex + 4 > length) {
                        Log.e("PARSER", sleepLogRaw.raw);
                        Log.e("PARSER", "ERROR: + " + year + "-" + month + "-" + day + ", RCD");
                        bw.close();
                        return null;
                    }

                    // Each field is one byte written as two hex characters and parsed in base 16.
                    hour = Integer.parseInt(sleepLogRaw.raw.substring(headIndex, headIndex + 2), 16);
                    record = Integer.parseInt(sleepLogRaw.raw.substring(headIndex + 2, headIndex + 4), 16);

                    // The position of the first 255 record count is written back onto the
                    // SleepLogRaw object, and only while it is still -1, so later parses leave it
                    // alone.
                    if (record == 255 && sleepLogRaw.ffMarker == -1) {
                        sleepLogRaw.ffMarker = headIndex + 2;
                    }

                    headIndex += 4;

                    // An hour above 23 ends parsing. The break leads to the writer being closed
                    // and the filled block being returned.
                    if (hour > 23) {
                        record = 0;
                        break;
                    }

                    if (record != 255) {
                        for (int r = 0; r < record; r++) {
                            // Each counted record must have all 14 characters, otherwise parsing
                            // stops with null.
                            if (headIndex + 14 > length) {
                                Log.e("PARSER", sleepLogRaw.raw);
                                Log.e("PARSER", "ERROR: + " + year + "-" + month + "-" + day + ", HR-RCD");
                                bw.close();
                                return null;
                            }

                            // Record layout: minute, second, state byte, bpm, temperature, snore
                            // and movement, two hex characters each.
                            minute = Integer.parseInt(sleepLogRaw.raw.substring(headIndex, headIndex + 2), 16);
                            second = Integer.parseInt(sleepLogRaw.raw.substring(headIndex + 2, headIndex + 4), 16);

                            String sleepStateStr = "";
                            // raw keeps the state and bpm characters only, for the dump line.
                            String raw = sleepLogRaw.raw.substring(headIndex + 4, headIndex + 8);
                            String sleepStateByte = sleepLogRaw.raw.substring(headIndex + 4, headIndex + 6);
                            // Here bytes 00, 14 and 20 map to sleep (2), 01 to move (1), 04 to
                            // absence (0), 10 to apnea (3), and anything else to -1.
                            if (!sleepStateByte.equalsIgnoreCase("00") && !sleepStateByte.equalsIgnoreCase("14") && !sleepStateByte.equalsIgnoreCase("20")) {
                                if (sleepStateByte.equalsIgnoreCase("01")) {
                                    sleepState = 1;
                                    sleepStateStr = "move";
                                } else if (sleepStateByte.equalsIgnoreCase("04")) {
                                    sleepState = 0;
                                    sleepStateStr = "absence";
                                } else if (sleepStateByte.equalsIgnoreCase("10")) {
                                    sleepState = 3;
                                    sleepStateStr = "apnea";
                                } else {
                                    sleepState = -1;
                                    sleepStateStr = "error";
                                }
                            } else {
                                sleepState = 2;
                                sleepStateStr = "sleep";
                            }

                            bpm = Integer.parseInt(sleepLogRaw.raw.substring(headIndex + 6, headIndex + 8), 16);
                            temperature = Integer.parseInt(sleepLogRaw.raw.substring(headIndex + 8, headIndex + 10), 16);
                            snore = Integer.parseInt(sleepLogRaw.raw.substring(headIndex + 10, headIndex + 12), 16);
                            movement = Integer.parseInt(sleepLogRaw.raw.substring(headIndex + 12, headIndex + 14), 16);

                            // A sleep minute whose bpm is 127 or 255 is recorded as absence, with
                            // bpm, snore and movement cleared to -1.
                            if ((bpm == 127 || bpm == 255) && sleepState == 2) {
                                bpm = -1;
                                snore = -1;
                                movement = -1;
                                sleepState = 0;
                                sleepStateStr = "absence";
                            }

                            if (bpm == 255 || bpm == 127) {
                                bpm = -1;
                            }

                            // One dump line per record, stamped with the hour, minute and second,
                            // after the bpm clean-up.
                            bw.write(String.format("%02d:%02d:%02d", hour, minute, second) + ", State:" + sleepStateStr + ", BPM:" + bpm + ", TEMP:" + temperature + ", SNORE:" + snore + ", MOV:" + movement + ", RAW:" + raw);
                            bw.newLine();

                            // The slot is the minute of the day, so a later record for the same
                            // minute overwrites an earlier one and the seconds are dropped.
                            int mapIndex = hour * 60 + minute;
                            kDetailSleepBlock.sleepState[mapIndex] = sleepState;
                            kDetailSleepBlock.bpmValue[mapIndex] = bpm;
                            kDetailSleepBlock.snoreCount[mapIndex] = snore;
                            kDetailSleepBlock.movementCount[mapIndex] = movement;

                            // 127 means no temperature reading, keep the last one
                            if (temperature != 127) {
                                kDetailSleepBlock.temperature[mapIndex] = temperature;
                                lastTemp = temperature;
                            } else {
                                kDetailSleepBlock.temperature[mapIndex] = lastTemp;
                            }

                            headIndex += 14;
                        }
                        // After the counted records, the next four characters are read as another
                        // hour header.
                        continue;
                    }

                    // a record count of 255 means the rest is one stream, an hour change is marked by a second of 255
                    for (; headIndex < length; headIndex += 14) {
                        // In stream mode, records run to the end of the string with no count, and
                        // the loop steps 14 characters per record.
                        if (headIndex + 4 > length) {
                            Log.e("PARSER", sleepLogRaw.raw);
                            Log.e("PARSER", "ERROR: + " + year + "-" + month + "-" + day + ", HR-RCD-255");
                            bw.close();
                            return null;
                        }

                        minute = Integer.parseInt(sleepLogRaw.raw.substring(headIndex, headIndex + 2), 16);
                        second = Integer.parseInt(sleepLogRaw.raw.substring(headIndex + 2, headIndex + 4), 16);

                        // A second of 255 marks an hour change. Its minute field is the new hour,
                        // the 4 marker characters are skipped and the real record is read next.
                        if (second == 255) {
                            headIndex += 4;
                            hour = minute;
                            // A marker at the very end ends the stream without adding a record.
                            if (headIndex >= length) {
                                break;
                            }
                            minute = Integer.parseInt(sleepLogRaw.raw.substring(headIndex, headIndex + 2), 16);
                            second = Integer.parseInt(sleepLogRaw.raw.substring(headIndex + 2, headIndex + 4), 16);
                        }

                        bpm = -1;

                        // A record that does not fit in the remaining characters stops parsing
                        // with null.
                        if (headIndex + 14 > length) {
                            Log.e("PARSER", sleepLogRaw.raw);
                            Log.e("PARSER", "ERROR: + " + year + "-" + month + "-" + day + ", RCD-255");
                            bw.close();
                            return null;
                        }

                        String sleepStateStr = "";
                        String raw = sleepLogRaw.raw.substring(headIndex + 4, headIndex + 8);
                        String sleepStateByte = sleepLogRaw.raw.substring(headIndex + 4, headIndex + 6);
                        // Same state-byte mapping as in the counted records above.
                        if (!sleepStateByte.equalsIgnoreCase("00") && !sleepStateByte.equalsIgnoreCase("14") && !sleepStateByte.equalsIgnoreCase("20")) {
                            if (sleepStateByte.equalsIgnoreCase("01")) {
                                sleepState = 1;
                                sleepStateStr = "move";
                            } else if (sleepStateByte.equalsIgnoreCase("04")) {
                                sleepState = 0;
                                sleepStateStr = "absence";
                            } else if (sleepStateByte.equalsIgnoreCase("10")) {
                                sleepState = 3;
                                sleepStateStr = "apnea";
                            } else {
                                sleepState = -1;
                                sleepStateStr = "error";
                            }
                        } else {
                            sleepState = 2;
                            sleepStateStr = "sleep";
                        }

                        bpm = Integer.parseInt(sleepLogRaw.raw.substring(headIndex + 6, headIndex + 8), 16);
                        temperature = Integer.parseInt(sleepLogRaw.raw.substring(headIndex + 8, headIndex + 10), 16);
                        snore = Integer.parseInt(sleepLogRaw.raw.substring(headIndex + 10, headIndex + 12), 16);
                        movement = Integer.parseInt(sleepLogRaw.raw.substring(headIndex + 12, headIndex + 14), 16);

                        if ((bpm == 127 || bpm == 255) && sleepState == 2) {
                            bpm = -1;
                            snore = -1;
                            movement = -1;
                            sleepState = 0;
                            sleepStateStr = "absence";
                        }

                        if (bpm == 255 || bpm == 127) {
                            bpm = -1;
                        }

                        bw.write(String.format("%02d:%02d:%02d", hour, minute, second) + ", State:" + sleepStateStr + ", BPM:" + bpm + ", TEMP:" + temperature + ", SNORE:" + snore + ", MOV:" + movement + ", RAW:" + raw);
                        bw.newLine();

                        // Stream records are stored by minute of the day under the current hour,
                        // just like counted records.
                        int mapIndex = hour * 60 + minute;
                        kDetailSleepBlock.sleepState[mapIndex] = sleepState;
                        kDetailSleepBlock.bpmValue[mapIndex] = bpm;
                        kDetailSleepBlock.snoreCount[mapIndex] = snore;
                        kDetailSleepBlock.movementCount[mapIndex] = movement;

                        if (temperature != 127) {
                            kDetailSleepBlock.temperature[mapIndex] = temperature;
                            lastTemp = temperature;
                        } else {
                            kDetailSleepBlock.temperature[mapIndex] = lastTemp;
                        }
                    }
                }
            }

            bw.close();
        } catch (Exception e) {
        }

        // Any exception thrown inside the try block is caught, and the block as filled so far is
        // returned.
        return kDetailSleepBlock;
    }

    /**
     * Parses the day's raw log into 1440-slot arrays for state, bpm, temperature, snore and
     * movement, using the same layout as validate but without writing a file. A malformed log
     * gives null. A day with no raw log gives a block left at the defaults, which reads as absence
     * all day.
     */
    public static KDetailSleepBlock getDetailSleepBlock(int year, int month, int day) {
        KDetailSleepBlock kDetailSleepBlock = new KDetailSleepBlock();
        SleepLogRaw sleepLogRaw = SleepLogRawCache.getSleepLogRaw(year, month, day);

        // State 0 for unrecorded minutes means mergeState treats them as absence and splits runs
        // there.
        kDetailSleepBlock.sleepState = createMap(0);
        kDetailSleepBlock.bpmValue = createMap(-1);
        kDetailSleepBlock.temperature = createMap(-99);
        kDetailSleepBlock.snoreCount = createMap(-1);
        kDetailSleepBlock.movementCount = createMap(-1);

        if (sleepLogRaw != null) {
            String data = sleepLogRaw.raw;
            int length = data.length();

            int hour = -1;
            int record = -1;
            int minute = -1;
            int second = -1;
            int sleepState = -1;
            int bpm = -1;
            int temperature = -1;
            int snore = -1;
            int movement = -1;

            // Character 12 is where the first hour header starts, so the characters before it are
            // skipped.
            int headIndex = 12;
            int lastTemp = 127;

            while (headIndex < length) {
                // A header cut short by the end of the string logs the raw log and returns null.
                if (headIndex + 4 > length) {
                    Log.e("PARSER", sleepLogRaw.raw);
                    Log.e("PARSER", "ERROR: + " + year + "-" + month + "-" + day + ", RCD");
                    return null;
                }

                hour = Integer.parseInt(sleepLogRaw.raw.substring(headIndex, headIndex + 2), 16);
                record = Integer.parseInt(sleepLogRaw.raw.substring(headIndex + 2, headIndex + 4), 16);

                // The position of the first 255 count is stored on the shared SleepLogRaw object,
                // and only once.
                if (record == 255 && sleepLogRaw.ffMarker == -1) {
                    sleepLogRaw.ffMarker = headIndex + 2;
                }

                headIndex += 4;

                // An hour above 23 ends the parse and returns what was filled so far.
                if (hour > 23) {
                    record = 0;
                    return kDetailSleepBlock;
                }

                if (record != 255) {
                    for (int r = 0; r < record; r++) {
                        // A counted record that runs past the end of the string gives null.
                        if (headIndex + 14 > length) {
                            Log.e("PARSER", sleepLogRaw.raw);
                            Log.e("PARSER", "ERROR: + " + year + "-" + month + "-" + day + ", HR-RCD");
                            return null;
                        }

                        // Record layout: minute, second, state byte, bpm, temperature, snore and
                        // movement, two hex characters each.
                        minute = Integer.parseInt(sleepLogRaw.raw.substring(headIndex, headIndex + 2), 16);
                        second = Integer.parseInt(sleepLogRaw.raw.substring(headIndex + 2, headIndex + 4), 16);

                        bpm = -1;

                        String sleepStateByte = sleepLogRaw.raw.substring(headIndex + 4, headIndex + 6);
                        // Here bytes 00 and 20 map to sleep (2), 01 to move (1), 04 and 14 to
                        // absence (0), 10 to apnea (3), and anything else to -1.
                        if (!sleepStateByte.equalsIgnoreCase("00") && !sleepStateByte.equalsIgnoreCase("20")) {
                            if (sleepStateByte.equalsIgnoreCase("01")) {
                                sleepState = 1;
                            } else if (!sleepStateByte.equalsIgnoreCase("04") && !sleepStateByte.equalsIgnoreCase("14")) {
                                if (sleepStateByte.equalsIgnoreCase("10")) {
                                    sleepState = 3;
                                } else {
                                    sleepState = -1;
                                }
                            } else {
                                sleepState = 0;
                            }
                        } else {
                            sleepState = 2;
                        }

                        bpm = Integer.parseInt(sleepLogRaw.raw.substring(headIndex + 6, headIndex + 8), 16);
                        temperature = Integer.parseInt(sleepLogRaw.raw.substring(headIndex + 8, headIndex + 10), 16);
                        snore = Integer.parseInt(sleepLogRaw.raw.substring(headIndex + 10, headIndex + 12), 16);
                        movement = Integer.parseInt(sleepLogRaw.raw.substring(headIndex + 12, headIndex + 14), 16);

                        // Only a bpm of 127 turns a sleep minute into absence with bpm, snore and
                        // movement cleared. A bpm of 255 just clears the bpm.
                        if (bpm == 127 && sleepState == 2) {
                            bpm = -1;
                            snore = -1;
                            movement = -1;
                            sleepState = 0;
                        }

                        if (bpm == 255 || bpm == 127) {
                            bpm = -1;
                        }

                        // The minute of the day picks the slot, and a later record for the same
                        // minute overwrites an earlier one.
                        int mapIndex = hour * 60 + minute;
                        kDetailSleepBlock.sleepState[mapIndex] = sleepState;
                        kDetailSleepBlock.bpmValue[mapIndex] = bpm;
                        kDetailSleepBlock.snoreCount[mapIndex] = snore;
                        kDetailSleepBlock.movementCount[mapIndex] = movement;

                        // 127 means no temperature reading, keep the last one
                        if (temperature != 127) {
                            kDetailSleepBlock.temperature[mapIndex] = temperature;
                            lastTemp = temperature;
                        } else {
                            kDetailSleepBlock.temperature[mapIndex] = lastTemp;
                        }

                        headIndex += 14;
                    }
                    // Counted records are done, so the loop reads the next hour header.
                    continue;
                }

                // a record count of 255 means the rest is one stream, an hour change is marked by a second of 255
                for (; headIndex < length; headIndex += 14) {
                    // A 255 count switches to stream mode: records follow until the end of the
                    // string, with hour changes marked inline.
                    if (headIndex + 4 > length) {
                        Log.e("PARSER", sleepLogRaw.raw);
                        Log.e("PARSER", "ERROR: + " + year + "-" + month + "-" + day + ", HR-RCD-255");
                        return null;
                    }

                    minute = Integer.parseInt(sleepLogRaw.raw.substring(headIndex, headIndex + 2), 16);
                    second = Integer.parseInt(sleepLogRaw.raw.substring(headIndex + 2, headIndex + 4), 16);

                    // A second of 255 marks an hour change. The minute field is the new hour, the
                    // marker's 4 characters are skipped and the record after it is read.
                    if (second == 255) {
                        headIndex += 4;
                        hour = minute;
                        // A marker at the end of the string ends the stream with no further
                        // record.
                        if (headIndex >= length) {
                            break;
                        }
                        minute = Integer.parseInt(sleepLogRaw.raw.substring(headIndex, headIndex + 2), 16);
                        second = Integer.parseInt(sleepLogRaw.raw.substring(headIndex + 2, headIndex + 4), 16);
                    }

                    bpm = -1;

                    if (headIndex + 14 > length) {
                        Log.e("PARSER", sleepLogRaw.raw);
                        Log.e("PARSER", "ERROR: + " + year + "-" + month + "-" + day + ", RCD-255");
                        return null;
                    }

                    String sleepStateByte = sleepLogRaw.raw.substring(headIndex + 4, headIndex + 6);
                    // Same state-byte mapping as in the counted records above.
                    if (!sleepStateByte.equalsIgnoreCase("00") && !sleepStateByte.equalsIgnoreCase("20")) {
                        if (sleepStateByte.equalsIgnoreCase("01")) {
                            sleepState = 1;
                        } else if (!sleepStateByte.equalsIgnoreCase("04") && !sleepStateByte.equalsIgnoreCase("14")) {
                            if (sleepStateByte.equalsIgnoreCase("10")) {
                                sleepState = 3;
                            } else {
                                sleepState = -1;
                            }
                        } else {
                            sleepState = 0;
                        }
                    } else {
                        sleepState = 2;
                    }

                    bpm = Integer.parseInt(sleepLogRaw.raw.substring(headIndex + 6, headIndex + 8), 16);
                    temperature = Integer.parseInt(sleepLogRaw.raw.substring(headIndex + 8, headIndex + 10), 16);
                    snore = Integer.parseInt(sleepLogRaw.raw.substring(headIndex + 10, headIndex + 12), 16);
                    movement = Integer.parseInt(sleepLogRaw.raw.substring(headIndex + 12, headIndex + 14), 16);

                    // Same missing-reading handling as for counted records: a sleep minute with
                    // bpm 127 becomes absence.
                    if (bpm == 127 && sleepState == 2) {
                        bpm = -1;
                        snore = -1;
                        movement = -1;
                        sleepState = 0;
                    }

                    if (bpm == 255 || bpm == 127) {
                        bpm = -1;
                    }

                    // The stored hour is the one set by the latest marker, or by the header before
                    // stream mode began.
                    int mapIndex = hour * 60 + minute;
                    kDetailSleepBlock.sleepState[mapIndex] = sleepState;
                    kDetailSleepBlock.bpmValue[mapIndex] = bpm;
                    kDetailSleepBlock.snoreCount[mapIndex] = snore;
                    kDetailSleepBlock.movementCount[mapIndex] = movement;

                    if (temperature != 127) {
                        kDetailSleepBlock.temperature[mapIndex] = temperature;
                        lastTemp = temperature;
                    } else {
                        kDetailSleepBlock.temperature[mapIndex] = lastTemp;
                    }
                }
            }

            return kDetailSleepBlock;
        }

        // A day without a raw log returns the default-filled block rather than null, so the block
        // pipeline yields no sleep blocks for it.
        return kDetailSleepBlock;
    }


    /**
     * Returns a new array of 1440 slots, one per minute of the day, all set to the given value.
     * Each call gives a separate array, so the columns never share storage.
     */
    private static Integer[] createMap(int value) {
        Integer[] temp = new Integer[1440];

        for (int j = 0; j < 1440; j++) {
            temp[j] = value;
        }

        return temp;
    }
}
