/*
 * Checks the hex CommandCreator builds for a sleep-log request and a clock update. It also checks
 * that SimulatedConnection ignores writes while it is down and, once it is up, answers a sleep-log
 * request for day bit 02 with yesterday's date.
 */
package com.solnolix.koalasdk;

import static org.junit.Assert.assertEquals;

import com.solnolix.koalasdk.command.CommandCreator;
import com.solnolix.koalasdk.connection.SimulatedConnection;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The commands' bytes, and what the simulated mat answers to them. */
public class CommandRulesTest extends KoalaTestBase {

    @Test
    public void sleepLogRequestIsDayThenOffsetThenLength() {
        // After 63 come day 01, offset 300 as two bytes (012c), length 20 as one byte (14), and
        // then an uppercase FF.
        assertEquals("6301012c14FF", CommandCreator.createRequestSleepLog(1, 300, 20));
    }

    @Test
    public void clockIsSentAsDecimalPairsWithTheYearInTwoBytes() {
        Calendar now = Calendar.getInstance();
        String command = CommandCreator.createUpdateKoalaTime();
        // Eighteen hex digits make nine bytes. Each field is one hex byte, so for 2026 the year
        // goes as 14 then 1a. Digits 10-11 are the hour. Digits 12-15 are left unchecked, so a
        // clock tick during the test cannot fail it.
        assertEquals(18, command.length());
        assertEquals(String.format("53%02x%02x%02x%02x", now.get(Calendar.DATE), now.get(Calendar.MONTH) + 1,
                now.get(Calendar.YEAR) / 100, now.get(Calendar.YEAR) % 100), command.substring(0, 10));
        assertEquals(now.get(Calendar.HOUR_OF_DAY), Integer.parseInt(command.substring(10, 12), 16));
        assertEquals("FF", command.substring(16));
    }

    @Test
    public void simulatedMatDropsCommandsWhileDisconnectedAndEchoesSleepLogRequests() {
        List<String> replies = new ArrayList<>();
        SimulatedConnection simulated = listenToSimulatedMat(replies);
        // While disconnected, the 5cff write gets no reply; only the link change is recorded.
        simulated.connect(false);
        simulated.writeData("5cff");
        assertEquals(List.of("connected false"), replies);
        replies.clear();

        simulated.connect(true);
        // The reply starts 2302, then yesterday's year as four hex digits, then its month and day.
        // It then echoes the request's offset 0010 and length 0a, followed by fixed bytes.
        simulated.writeData("630200100aff");
        simulated.connect(false);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        assertEquals(List.of("connected true", String.format("2302%04x%02x%02x00100a", yesterday.get(Calendar.YEAR),
                yesterday.get(Calendar.MONTH) + 1, yesterday.get(Calendar.DATE)) + "001000191a201b000000", "connected false"), replies);
    }
}
