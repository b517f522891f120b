/*
 * Feeds byte frames to KoalaSDK.dataReceived, or hex straight to DataParser, and checks the SDK
 * fields and listener events that result. Notifications are joined in the SDK's receive buffer
 * until a frame is whole. So a partial frame yields nothing, and one notification can finish one
 * frame and start or hold others.
 */
package com.solnolix.koalasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.solnolix.koalasdk.command.DataParser;
import com.solnolix.koalasdk.dataObject.SleepLogRawCache;

import org.junit.Test;

import java.util.List;

/** How the mat's notifications are cut into frames and read. */
public class DataParserTest extends KoalaTestBase {

    @Test
    public void framesSplitOverNotificationsOrSharingOneAreCut() {
        // btVersion is cleared so the check proves the value comes from these frames. The half
        // frame 0d0b sets nothing. The next notification completes 0d0b11ff, giving 0b11, and
        // starts an mcu frame.
        sdk.btVersion = null;
        sdk.dataReceived(bytes("0d0b"));
        assertNull(sdk.getKoalaBtVersion());
        sdk.dataReceived(bytes("11ff0a0e0c"));
        assertEquals("0b11", sdk.getKoalaBtVersion());
        // A sleep-log frame split over two notifications counts as one packet. The mcu frame
        // sharing its second notification is read after it.
        sdk.dataReceived(bytes("18ff2301"));
        sdk.dataReceived(bytes("07ea0c1000000107" + "0a0102"));
        sdk.dataReceived(bytes("03ff"));
        assertEquals(List.of("mcu 0e0c18", "packet 1", "mcu 010203"), events);
    }

    @Test
    public void aSleepLogFrameShorterThanItsLengthKeepsTheBytesItHas() {
        // After a version frame, a frame that promises 10 log bytes carries 4.
        DataParser.getInstance().parseData("0d0b11ff" + "230107ea0c1000000a" + "07ea0c10");
        assertEquals(List.of("packet 1"), events);
        assertEquals("07ea0c10", SleepLogRawCache.getSleepLogRaw(2026, 12, 16).raw);
    }

    @Test
    public void statusMapsStateCodesAndNoReadingBpm() {
        // Status frames give no event until live is set.
        sdk.dataReceived(bytes("01001819ff"));
        assertEquals(List.of(), events);
        sdk.live = true;
        // State byte 00 and 20 give 2, 01 gives 1, 04 and 14 give 0, 10 gives 3, and 55 gives -1.
        // A bpm byte of 7f or ff gives -1.
        sdk.dataReceived(bytes("01001819ff" + "01201819ff" + "01011819ff" + "01041819ff" + "01141819ff"
                + "01101819ff" + "01551819ff" + "01007f19ff" + "0101ff19ff"));
        assertEquals(List.of("status 2 24 25", "status 2 24 25", "status 1 24 25", "status 0 24 25",
                "status 0 24 25", "status 3 24 25", "status -1 24 25", "status 0 -1 25", "status 1 -1 25"), events);
    }

    @Test
    public void readsSensorModelAndTime() {
        // Sensor readings are two bytes with the low byte first, then one byte: 3412 25 reads as
        // 4660 and 37. The time frame is day 05, month 03, 14 05 as year 20·100+5, then 13:07:09.
        sdk.dataReceived(bytes("0206341225785626ff"));
        sdk.dataReceived(bytes("26414203434dff61ffffffffffffffffff"));
        sdk.dataReceived(bytes("24050314050d0709ff"));
        assertEquals("ABCM", sdk.getKoalaModel());
        assertEquals(List.of("sensor 4660 37", "sensor 22136 38", "time 2005 3 5 13 7 9"), events);
    }
}
