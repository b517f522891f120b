/*
 * Converts between integers, hex strings, byte arrays and ASCII-coded hex, where each character is
 * written as its two-digit hex code.
 */
package com.solnolix.koalasdk.util;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.BinaryCodec;
import org.apache.commons.codec.binary.Hex;

public class ParseUtil {

    /**
     * Reads two hex digits at a time as a character code and drops code 3, so "414203" gives "AB".
     */
    public static String getStringFromAscii(String s) {
        StringBuilder sb = new StringBuilder();
        for (int index = 0; index < s.length(); index = index + 2) {
            String name = s.substring(index, index + 2);
            int in = Integer.parseInt(name, 16);
            if (in != 3) {
                sb.append((char) in);
            }
        }
        return sb.toString();
    }

    public static String longToHex(long result) {
        String hexStr = Long.toHexString(result);
        return hexStr;
    }

    /**
     * Only values 0 to 15 are padded to two digits: 10 gives "0a", 300 gives "12c", and -1 gives
     * "ffffffff".
     */
    public static String intToHex(int result) {
        String hexStr = Integer.toHexString(result);
        if (result < 16 && result >= 0) {
            hexStr = "0" + hexStr;
        }
        return hexStr;
    }

    /**
     * Keeps the last two hex digits, so 300 gives "2c" and -1 gives "ff".
     */
    public static String intToHex1B(int result) {
        String hexStr = Integer.toHexString(result);
        if (result < 16 && result >= 0) {
            hexStr = "0" + hexStr;
        }
        return hexStr.substring(hexStr.length() - 2, hexStr.length());
    }

    /**
     * Each pair of padding spaces becomes "30", the code for '0'. Example: 31 becomes "1f", then
     * "3166", and length 6 gives "303166".
     */
    public static String longTohexToAsciiString(long input, int length) {
        String stringFromInt = longToHex(input).toLowerCase();
        String ascii = getAsciiFromString(stringFromInt);
        return String.format("%" + length + "s", ascii).replace("  ", "30");
    }

    /**
     * Each padding space becomes a single '0' digit. Example: 10 becomes "0a", then "3061", and
     * length 6 gives "003061".
     */
    public static String intTohexToAsciiString(int input, int length) {
        String stringFromInt = intToHex(input);
        System.out.println(stringFromInt);
        String ascii = getAsciiFromString(stringFromInt);
        return String.format("%" + length + "s", ascii).replace(" ", "0");
    }

    /**
     * Appends each character's code in hex, padded to two digits, so "1f" gives "3166".
     */
    public static String getAsciiFromString(String input) {
        String result = "";
        for (char character : input.toCharArray()) {
            int ascii = character;
            if (ascii < 16) {
                result += "0" + Integer.toHexString(ascii);
            } else {
                result += Integer.toHexString(ascii);
            }
        }
        return result;
    }

    /**
     * Decodes hex through commons-codec, which throws DecoderException on an odd length or a
     * non-hex character.
     */
    public static byte[] hexToByteArray(String input) throws DecoderException {
        byte[] b = Hex.decodeHex(input.toCharArray());
        return b;
    }

    public static String byteArrayToHex(byte[] input) {
        String s = new String(Hex.encodeHex(input));
        return s;
    }

    /**
     * Expects ASCII '0' and '1' characters, eight per byte.
     */
    public static byte[] binaryToByteArray(String input) {
        byte[] b = BinaryCodec.fromAscii(input.toCharArray());
        return b;
    }

    public static String byteArrayToBinary(byte[] input) {
        char[] s = BinaryCodec.toAsciiChars(input);
        return new String(s);
    }

    /**
     * Decodes two characters per byte with no validation, unlike hexToByteArray.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }
}
