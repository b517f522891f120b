/*
 * Decodes hex text received from the device into listener callbacks. parseData walks the string
 * packet by packet, picks a decoder by the two-digit command code, reads fixed or length-prefixed
 * fields and calls the KoalaInterface given to setListener. Sleep-log packets go to
 * parseLogDataRaw, which appends them to the per-date SleepLogRawCache entry and then either asks
 * KoalaSDK for the next packet or finishes the log. The parser is one lazily created shared
 * instance, so the listener belongs to that single object.
 */
package com.solnolix.koalasdk.command;

import android.util.Log;

import com.solnolix.koalasdk.KoalaSDK;
import com.solnolix.koalasdk.dataObject.KDetailSleepBlock;
import com.solnolix.koalasdk.dataObject.KSensorUpdate;
import com.solnolix.koalasdk.dataObject.KStatusUpdate;
import com.solnolix.koalasdk.dataObject.SleepLogRaw;
import com.solnolix.koalasdk.dataObject.SleepLogRawCache;
import com.solnolix.koalasdk.util.ParseUtil;
import com.solnolix.koalasdk.util.SleepLogUtil;

import java.io.IOException;

public class DataParser {
    public final static String TAG = "DataParser";
    public static volatile DataParser dataParser = null;
    KoalaInterface koalaInterface; // 리스너 글로벌 변수

    /**
     * Creates the shared parser on the first call; later calls return the same object.
     */
    public static DataParser getInstance() {
        if (dataParser == null) {
            dataParser = new DataParser();
        }
        return dataParser;
    }

    // 수신 데이터 파싱
    public void parseData(String data) {
        // start is the char offset of the current packet's code and next the offset just past it.
        // A packet whose declared end lies past the data moves start beyond the end, so its bytes
        // are dropped and nothing is carried into a later call. Non-hex digits throw
        // NumberFormatException out of this method.
        int start = 0;
        int next = 0;
        int dataLength = data.length();

        while (start < dataLength) {
            if (start + 2 > dataLength) {
                break;
            }
            String cmdType = data.substring(start, start + 2);

            if (cmdType.equalsIgnoreCase(CommandDefinition.CMD_M2P_SLEEP_LOG)) { // 수면로그
                // Char layout from start: code 0-2, an unread byte 2-4, year 4-8, month 8-10, day
                // 10-12, packet index 12-16, byte count 16-18, then the data bytes, so next lands
                // at start + 18 + length * 2.
                int packetSize = 8;
                if (start + 18 > dataLength) {
                    break;
                }
                int length = Integer.parseInt(data.substring(start + 16, start + 18), 16);
                // A count larger than what remains is cut to the bytes present: with 30 chars from
                // start, a count of 16 becomes (30 - 18) / 2 = 6, so a short tail is still stored.
                if (dataLength - start - 18 < length * 2) {
                    length = (dataLength - start - 18) / 2;
                }
                next = start + packetSize * 2 + length * 2 + 2;

                if (length < 0 || start + 18 + length * 2 > dataLength) {
                    break;
                }

                int year = Integer.parseInt(data.substring(start + 4, start + 8), 16);
                int month = Integer.parseInt(data.substring(start + 8, start + 10), 16);
                int date = Integer.parseInt(data.substring(start + 10, start + 12), 16);
                int index = Integer.parseInt(data.substring(start + 12, start + 16), 16);
                String rawData = data.substring(start + 18, start + 18 + length * 2);
                start = next;

                if (koalaInterface != null) {
                    // Progress is reported with a count of -1 for every sleep-log packet, before
                    // the packet is stored.
                    koalaInterface.sleepLogUpdatePacketCount(year, month, date, -1);
                }

                // 데이터 정보 유지
                parseLogDataRaw(year, month, date, index, length, rawData);

            } else if (cmdType.equalsIgnoreCase(CommandDefinition.CMD_M2P_BABY_STATUS)) { // 아기 상태
                int packetSize = 9;
                int index = 2;

                // Status packets span five bytes (start to start + 10): code, sleep byte, bpm,
                // temperature and one unread byte.
                next = start + index + packetSize - 1;

                if (next <= dataLength) {
                    int sleep = Integer.parseInt(data.substring(start + 2, start + 4), 16);
                    int bpm = Integer.parseInt(data.substring(start + 4, start + 6), 16);
                    int temp = Integer.parseInt(data.substring(start + 6, start + 8), 16);

                    KStatusUpdate status = new KStatusUpdate();

                    // Listed device sleep codes map to states 0 to 3; any other code gives -1.
                    switch (sleep) {
                        case 0x00:
                        case 0x20:
                            status.sleepState = 2;
                            break;
                        case 0x01:
                            status.sleepState = 1;
                            break;
                        case 0x04:
                        case 0x14:
                            status.sleepState = 0;
                            break;
                        case 0x10:
                            status.sleepState = 3;
                            break;
                        default:
                            status.sleepState = -1;
                            break;
                    }
                    status.bpm = bpm;

                    // A bpm of 127 or 255 counts as no reading and becomes -1; when the sleep code
                    // gave state 2, the state also drops to 0, so sleep 0x20 with bpm 0xFF yields
                    // state 0 and bpm -1.
                    if ((status.bpm == 127 || status.bpm == 255) && (status.sleepState == 2)) {
                        status.bpm = -1;
                        status.sleepState = 0;
                    }
                    if (status.bpm == 255 || status.bpm == 127) status.bpm = -1;
                    Log.e("STATUS", data.substring(start + 2, start + 8) + "," + status.sleepState);

                    status.temperature = temp;

                    if (koalaInterface != null) {
                        koalaInterface.statusUpdate(status);
                    }

                    start = next;
                } else {
                    start = next;
                }
            } else if (cmdType.equalsIgnoreCase(CommandDefinition.CMD_M2P_BR_SCOPE)) { // 센서 데이터
                int packetSize = 2;
                if (start + 4 > dataLength) {
                    break;
                }
                // length is the byte count of the samples; next = start + 6 + length * 2 covers
                // the code, the length byte, the samples and one byte after them.
                int length = Integer.parseInt(data.substring(start + 2, start + 4), 16);

                next = start + packetSize * 2 + length * 2 + 2;

                if (next <= dataLength) {
                    String fiberStr = "";
                    String soundStr = "";
                    // Each sample is three bytes: a two-byte fiber value stored low byte first,
                    // then a sound byte. Sample "341256" gives fiberStr "1234" = 4660 and sound
                    // 0x56 = 86. A sample that would run past the data ends the loop.
                    for (int index = 0; index < length * 2; index += 6) {
                        if (start + index + 4 + 6 > dataLength) {
                            break;
                        }
                        fiberStr = data.substring(start + index + 4 + 2, start + index + 4 + 4);
                        fiberStr += data.substring(start + index + 4, start + index + 4 + 2);
                        soundStr = data.substring(start + index + 4 + 4, start + index + 4 + 6);
                        int fiber = Integer.parseInt(fiberStr, 16);
                        int sound = Integer.parseInt(soundStr, 16);
                        KSensorUpdate sensor = new KSensorUpdate();
                        sensor.fiber = fiber;
                        sensor.sound = sound;

                        if (koalaInterface != null) {
                            koalaInterface.sensorUpdate(sensor);
                        }
                    }
                    start = next;
                } else {
                    start = next;
                }
            } else if (cmdType.equalsIgnoreCase(CommandDefinition.CMD_M2P_TEMPERATURE)) { // 온도
                int packetSize = 4;
                int count = packetSize;
                int index = 2;

                if (start + index + 4 > dataLength) {
                    break;
                }
                // If the byte at start + 4 is FF the packet counts as four bytes, otherwise three,
                // so next becomes start + 8 or start + 6.
                String thirdByte = data.substring(start + index + 2, start + index + 4);
                if (!thirdByte.equalsIgnoreCase(CommandDefinition.CMD_END)) {
                    count = packetSize - 1;
                }
                next = start + count * 2;

                if (next <= dataLength) {
                    float temp = 0;
                    int intValue = 0, floatValue = 0;
                    index = start + 2;
                    intValue = Integer.parseInt(data.substring(index, index + 2), 16);
                    index += 2;
                    floatValue = Integer.parseInt(data.substring(index, index + 2), 16);
                    // The second byte counts tenths: 0x24 and 0x05 give 36 + 0.5 = 36.5.
                    temp = (float) (intValue + (floatValue / 10.0));

                    start = next;
                } else {
                    start = next;
                }
            } else if (cmdType.equalsIgnoreCase(CommandDefinition.CMD_M2P_BT_VERSION)) { // BT 버전
                int packetSize = 4;
                // Four bytes: code, major, minor and one unread byte; major 1 and minor 2 give
                // "0102".
                next = start + packetSize * 2;

                if (next <= dataLength) {

                    int index = start + 2;
                    int major = Integer.parseInt(data.substring(index, index + 2), 16);
                    index += 2;
                    int minor = Integer.parseInt(data.substring(index, index + 2), 16);

                    String version = String.format("%02x%02x", major, minor);

                    if (koalaInterface != null) {
                        koalaInterface.koalaBtVersion(version);
                    }

                    start = next;
                } else {
                    start = next;
                }
            } else if (cmdType.equalsIgnoreCase(CommandDefinition.CMD_M2P_MAT_VERSION)) { // MCU 버전
                int packetSize = 4;
                // Five bytes: code, major, minor, bugfix and one unread byte; 1, 2, 3 give
                // "010203".
                next = start + packetSize * 2 + 2;

                if (next <= dataLength) {

                    int index = start + 2;
                    int major = Integer.parseInt(data.substring(index, index + 2), 16);
                    index += 2;
                    int minor = Integer.parseInt(data.substring(index, index + 2), 16);
                    index += 2;
                    int bugfix = Integer.parseInt(data.substring(index, index + 2), 16);

                    String version = String.format("%02x%02x%02x", major, minor, bugfix);

                    if (koalaInterface != null) {
                        koalaInterface.koalaMcuVersion(version);
                    }

                    start = next;
                } else {
                    start = next;
                }
            } else if (cmdType.equalsIgnoreCase(CommandDefinition.CMD_M2P_MODEL_NAME)) { // 코알라 모델명
                int packetSize = 15;
                int index = 2;
                // Seventeen bytes: code, a fixed 15-byte name field and one trailing byte.
                next = start + index + packetSize * 2 + 2;

                if (next <= dataLength) {
                    String name = data.substring(start + index, start + index + packetSize * 2);
                    String bluetoothName = "";
                    // Name bytes are kept up to the first FF and the rest of the field is ignored;
                    // the kept hex pairs are then passed to ParseUtil.getStringFromAscii.
                    for (index = 0; index < name.length(); index += 2) {
                        if (name.substring(index, index + 2).equalsIgnoreCase(CommandDefinition.CMD_END)) {
                            break;
                        }
                        bluetoothName += name.substring(index, index + 2);
                    }

                    bluetoothName = ParseUtil.getStringFromAscii(bluetoothName);
                    if (koalaInterface != null) {
                        koalaInterface.koalaModelName(bluetoothName);
                    }

                    start = next;
                } else {
                    start = next;
                }
            } else if (cmdType.equalsIgnoreCase(CommandDefinition.CMD_M2P_TIME)) { // 코알라 시간
                int packetSize = 8;
                // Nine bytes: code, day, month, century, year of century, hour, minute, second and
                // one unread byte.
                next = start + packetSize * 2 + 2;

                if (next <= dataLength) {
                    int date;
                    int month;
                    int year, yearLow;
                    int hour;
                    int min;
                    int sec;

                    int index = start + 2;
                    date = Integer.parseInt(data.substring(index, index + 2), 16);
                    index += 2;
                    month = Integer.parseInt(data.substring(index, index + 2), 16);
                    index += 2;
                    year = Integer.parseInt(data.substring(index, index + 2), 16);
                    index += 2;
                    yearLow = Integer.parseInt(data.substring(index, index + 2), 16);
                    index += 2;
                    hour = Integer.parseInt(data.substring(index, index + 2), 16);
                    index += 2;
                    min = Integer.parseInt(data.substring(index, index + 2), 16);
                    index += 2;
                    sec = Integer.parseInt(data.substring(index, index + 2), 16);

                    // Century times 100 plus the year, matching how createUpdateKoalaTime splits
                    // them. For example, 0x14 and 0x18 give 2024.
                    year = year * 100 + yearLow;

                    if (koalaInterface != null) {
                        koalaInterface.koalaTime(year, month, date, hour, min, sec);
                    }

                    start = next;
                } else {
                    start = next;
                }
            } else {
                // 알 수 없는 명령어: 다음 종료 마커(FF)까지 건너뜀
                next = start;
                // The scan begins at the unknown code itself, so a lone FF is consumed at once;
                // otherwise "7A0102FF05" finds FF at offset 6 and resumes at 8 with "05".
                while (next + 2 <= dataLength && !data.substring(next, next + 2).equalsIgnoreCase(CommandDefinition.CMD_END)) {
                    next += 2;
                }
                // 데이터의 전체 수준을 초과했을때 해당 명령어를 처리하지 않도록 하기위해 설정
                if (next < dataLength) start = next + 2;
                else start = next;
            }
        }
    }

    /**
     * A single listener receives every callback; while none is set, decoded values are discarded.
     */
    public void setListener(KoalaInterface koalaInterface) {
        this.koalaInterface = koalaInterface;
    }

    private String bufferLogData = "";
    private int indexLogData = 0;
    private int lengthLogData = 0;

    /**
     * appendData's result says whether the date's log is complete. If not, KoalaSDK is asked for
     * the next packet at an offset equal to the bytes collected so far (raw.length() / 2). If
     * complete, the log is saved and sleepLogCompleted fires only when SleepLogUtil builds a
     * detail block for the date; otherwise the raw data is cleared and sleepLogDataError fires.
     */
    void parseLogDataRaw(int year, int month, int day, int index, int length, String rawData) {
        // get SleepLogRaw object
        boolean endOfData = false;
        SleepLogRawCache sleepLogRawCache = SleepLogRawCache.getInstance();
        SleepLogRaw sleepLogRaw = sleepLogRawCache.getSleepLogRaw(year, month, day);
        endOfData = sleepLogRaw.appendData(index, length, rawData);
        // A packet carrying a single byte other than FF resets ffMarker to -1.
        if (length == 1) {
            int endOfDataCheck = Integer.parseInt(rawData.substring(0, 2), 16);
            if (endOfDataCheck != 255) {
                sleepLogRaw.ffMarker = -1;
            }
        }
        if (!endOfData) {
            // request Next
            KoalaSDK sdk = KoalaSDK.getKoalaSDK(null);
            sdk.requestSleepLogPacket(sleepLogRaw.raw.length() / 2);
        } else {
            KDetailSleepBlock detailSleep = SleepLogUtil.getDetailSleepBlock(year, month, day);
            if (detailSleep != null) {
                try {
                    // A failed save is only printed, and sleepLogCompleted still follows.
                    SleepLogRawCache.saveSleepLog(sleepLogRaw);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (koalaInterface != null) {
                    koalaInterface.sleepLogCompleted(year, month, day);
                }

            } else {
                sleepLogRaw.raw = "";
                sleepLogRaw.ffMarker = -1;
                if (koalaInterface != null) {
                    koalaInterface.sleepLogDataError(year, month, day);
                }
            }
        }
    }
}
