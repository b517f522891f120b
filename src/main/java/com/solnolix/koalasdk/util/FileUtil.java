/*
 * Ties the local storage folder to one device address stored in mac.txt. checkDirectory creates
 * the folder and compares the stored address with KoalaSDK.connectedMacAddress. If they differ, it
 * deletes every file there and records the new address; if mac.txt is absent, it only writes it.
 * Any IOException is swallowed. The read and write helpers go through SleepLogRawCache.getFile,
 * which creates missing files empty.
 */
package com.solnolix.koalasdk.util;

import android.os.Environment;

import com.solnolix.koalasdk.KoalaSDK;
import com.solnolix.koalasdk.dataObject.SleepLogRawCache;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class FileUtil {

    public static String root = Environment.getExternalStorageDirectory().toString();
    public static String folder = "/KOALA/";

    public static String mac = "mac.txt";

    // clears the cache folder when a different device is connected
    public static void checkDirectory() {
        File dir = new File(root + folder);
        dir.mkdirs();
        String settings = root + folder + mac;
        File settingFile = new File(settings);
        try {
            if (settingFile.exists()) {
                String macStr = readTextFromFile(mac);
                // The match is case-insensitive. An empty mac.txt reads as an empty string and
                // counts as a mismatch unless the connected address is also empty.
                if (!macStr.equalsIgnoreCase(KoalaSDK.connectedMacAddress)) {
                    File directory = new File(root + folder);
                    // This deletes mac.txt too, so the address is written again right after.
                    for (File f : directory.listFiles())
                        f.delete();
                    writeTextToFile(mac, KoalaSDK.connectedMacAddress);
                }
            } else {
                writeTextToFile(mac, KoalaSDK.connectedMacAddress);
            }
        } catch (IOException e) {
        }
    }

    public static String readTextFromFile(String filename) throws IOException {
        File logFile = SleepLogRawCache.getFile(filename);
        FileReader reader = new FileReader(logFile);
        char[] chars = new char[(int) logFile.length()];
        reader.read(chars);
        String content = new String(chars);
        reader.close();
        return content;
    }

    public static void writeTextToFile(String filename, String data) throws IOException {
        File logFile = SleepLogRawCache.getFile(filename);
        FileWriter fw = new FileWriter(logFile.getAbsoluteFile());
        BufferedWriter bw = new BufferedWriter(fw);
        bw.write(data);
        bw.close();
    }

    /**
     * Clears the folder, including mac.txt, so the next checkDirectory call only records the
     * connected address.
     */
    public static void deleteAllFile() {
        File directory = new File(root + folder);
        File[] files = directory.listFiles();
        if (files != null)
            for (File f : files)
                f.delete();
    }
}
