/*
 * Builds one day's log in raw as hex, two characters per byte, from chunks tagged with a byte
 * offset. Offset zero restarts raw, the current byte length appends, and a smaller offset
 * overwrites in place. New and appended chunks are cut before the first adjacent ff ff pair, and a
 * cut signals the log's end.
 */
package com.solnolix.koalasdk.dataObject;

public class SleepLogRaw {
    public int ffMarker = -1;

    public String getKey(){
        // Uses the same zero-padded four-two-two digit format that SleepLogRawCache builds, so
        // keys from both match.
        return String.format("%04d%02d%02d",year, month, day);
    }

    public int year;
    public int month;
    public int day;

    public String raw = "";

    // returns true once the end of the log has been reached
    public boolean appendData(int position, int dataLength, String data) {
        // data in hex
        int status = 1;
        if (position == 0) {
            String properData = detectDataEnd(data, true, dataLength);
            if (properData != null) {
                raw = properData;
                // Example: with dataLength 20 and ff ff at bytes 12 and 13, 12 bytes (24 hex
                // chars) are kept; 12 is not 20, so the log is reported as ended.
                if (dataLength != properData.length()/2){
                    status = 0;
                }
            } else {
                status = 0;
            }
        } else if (raw.length() / 2 == position) {
            String properData = detectDataEnd(data, false, dataLength);
            if (properData != null) {
                raw = raw + properData;
                if (dataLength != properData.length()/2){
                    status = 0;
                }
            } else {
                // cannot append
                status = 0;
            }
        } else if (raw.length() / 2 > position) {
            // overwrite existing data
            raw = raw.substring(0, position * 2) + data + raw.substring(Math.min(position * 2 + data.length(), raw.length()));
        }
        // Overwrites skip end detection and leave status 1, as does an offset past the current
        // end, so both return false.
        return status == 0;
    }

    // cuts the data at the first "ffff" end marker; bytes 4 and 5 of the header are excluded from the check
    private String detectDataEnd(String data, boolean first, int dataLength){
        int amount = data.length()/2;
        int pos = -1;
        for (int i = 0; i < amount; i++){
            if (first){
                if (i != amount - 1){
                    // On the first chunk, an ff at offset 4 or 5 never forms part of a marker,
                    // even when paired with offset 3 or 6.
                    if ((data.substring(i*2, i*2+2).equalsIgnoreCase("ff") && i != 4 && i != 5) && (data.substring((i+1)*2, (i+1)*2+2).equalsIgnoreCase("ff") && i+1 != 4 && i+1 !=5)){
                        break;
                    }
                }
            }else{
                if (i == 0 ) {
                    // raw is non-empty here because this path needs a nonzero position equal to
                    // raw's byte length. A marker split across chunks trims raw's trailing ff and
                    // returns null.
                    String lastByteRaw = raw.substring(raw.length()-2);
                    if (data.substring(0, 2).equalsIgnoreCase("ff") && lastByteRaw.equalsIgnoreCase("ff")){
                        raw = raw.substring(0, raw.length()-2);
                        break;
                    }else if (data.length() >= 4 && data.substring(0, 4).equalsIgnoreCase("ffff")){
                        break;
                    }
                }else{
                    if (i != amount - 1){
                        if (data.substring(i * 2, i * 2 + 2).equalsIgnoreCase("ff") && data.substring((i + 1) * 2, (i + 1) * 2 + 2).equalsIgnoreCase("ff")) {
                            break;
                        }
                    }
                }
            }
           pos = i;
        }
        // pos is the last byte kept, and data is cut only when that count differs from dataLength;
        // pos -1 means a marker at byte 0 and gives null.
        if (dataLength != pos + 1 && pos >=0){
            data = data.substring(0, (pos+1)*2);
        }
        return pos == -1? null: data;
    }
}
