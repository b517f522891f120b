/*
 * Builds outgoing device commands as hex text: each static builder starts with a request code from
 * CommandDefinition, appends its payload as hex digit pairs and ends with CMD_END, so enabling
 * live updates yields "5201FF". The builders share no state, and getAsciiFromString supplies the
 * hex payload for the Bluetooth name request.
 */
package com.solnolix.koalasdk.command;

import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CommandCreator {

    public final static String TAG = "CommandCreator";

    // 리얼타임 데이터 읽기 제어
    public static String createRequestEnableLiveUpdate(boolean enable) {
        String command = CommandDefinition.CMD_P2M_BS;
        int flag = enable ? 0x01 : 0x00;
        command += String.format("%02x", flag);

        command += CommandDefinition.CMD_END;

        return command;
    }

    // 블루투스 이름 변경 요청
    public static String createRequestBluetoothNameChange(String bluetoothName) {
        String command = CommandDefinition.CMD_P2M_CHANGE_BT_NAME;
        // No length field is added, so only CMD_END follows the name bytes.
        String name = getAsciiFromString(bluetoothName);

        command += name;
        command += CommandDefinition.CMD_END;

        return command;
    }

    // 매트 버전 타입 설정 (안드로이드 버전 세팅)
    public static String createSetMatVersionType() {
        String command = CommandDefinition.CMD_P2M_VERSION;
        String type = "01"; // 디바이스 타입 현재 안드로이드는 01로 고정됨
        // SDK_INT is padded to six hex digits, so API level 33 gives "000021" and the full command
        // "5501000021FF".
        String version = String.format("%06x", Build.VERSION.SDK_INT); // SDK 버전 세팅

        command += type;
        command += version;
        command += CommandDefinition.CMD_END;
        return command;
    }

    // 코알라 MCU 버전 요청
    public static String createRequestKoalaMcuVersion() {
        // Requests without a payload are just the code plus CMD_END, e.g. "5CFF".
        String command = CommandDefinition.CMD_P2M_MAT_VERSION + CommandDefinition.CMD_END;
        return command;
    }

    // 코알라 블루투스 버전 요청
    public static String createRequestKoalaBtVersion() {
        String command = CommandDefinition.CMD_P2M_BT_VERSION + CommandDefinition.CMD_END;
        return command;
    }

    // 코알라 초기화 요청
    public static String createRequestResetKoala() {
        String command = CommandDefinition.CMD_P2M_RESET + CommandDefinition.CMD_END;
        return command;
    }

    // 코알라 시간 요청
    public static String createRequestKoalaTime() {
        String command = CommandDefinition.CMD_P2M_REQUEST_TIME + CommandDefinition.CMD_END;
        return command;
    }

    // 코알라 시간변경 요청
    public static String createUpdateKoalaTime() {
        String command = CommandDefinition.CMD_P2M_TIME;

        // The pattern yields 14 decimal digits in the default time zone, read below as seven
        // pairs: day, month, century, year of century, hour, minute, second.
        SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyyHHmmss");
        String now = dateFormat.format(new Date());
        String hexNow = "";
        // Each decimal pair is re-encoded as one hex byte: 5 March 2024 14:07:09 gives
        // "05032024140709" and the payload "050314180e0709".
        for(int i = 2 ; i <= now.length() ; i += 2 ){
            String pair = now.substring(i - 2, i);
            int value = Integer.parseInt( pair );
            hexNow += String.format("%02x", value);
        }
        command += hexNow;
        command += CommandDefinition.CMD_END;
        return command;
    }

    // 코알라 모델명 요청
    public static String createRequestKoalaModel() {
        String command = CommandDefinition.CMD_P2M_MODEL_NAME + CommandDefinition.CMD_END;
        return command;
    }

    // 수면 로그 요청
    public static String createRequestSleepLog(int logType, int offset, int length) {
        String command = CommandDefinition.CMD_P2M_SLEEP_LOG;

        // Payload order is log type, offset, then length. The widths are minimums only, so an
        // offset over 0xFFFF widens its field. Type 1, offset 300 and length 200 give
        // "6301012cc8FF".
        String offsetPacket = String.format("%04x", offset);
        String logTypePacket = String.format("%02x", logType);

        String logString = logTypePacket + offsetPacket;

        String lengthString = String.format("%02x", length);

        logString += lengthString;

        command += logString;

        command += CommandDefinition.CMD_END;

        return command;
    }

    // 출력 온도 변경
    public static String createRequestSetCelsius(boolean isCelsius) {
        String command = CommandDefinition.CMD_P2M_SET_CELSIUS;
        String option = "00";
        if (isCelsius) {
            option = "01";
        } else {
            option = "00";
        }
        command += option;
        command += CommandDefinition.CMD_END;
        return command;
    }

    /**
     * Hex-encodes each char code, zero-padding values below 0x10, so "Ab" gives "4162" and a tab
     * gives "09". A char at or above 0x100 yields three or four digits.
     */
    public static String getAsciiFromString(String str) {
        String retStr = "";
        for (int i = 0; i < str.length(); i++) {
            char charStr = str.charAt(i);
            int asciiStr = charStr;
            if (asciiStr < 0x10) {
                retStr += "0" + Integer.toHexString(asciiStr);
            } else {
                retStr += Integer.toHexString(asciiStr);
            }
        }
        return retStr;
    }
}
