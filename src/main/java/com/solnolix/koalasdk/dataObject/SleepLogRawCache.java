/*
 * Keeps a process-wide map from day keys to SleepLogRaw objects, backed by two files per day in
 * the external storage folder: the hex log under the key and ffMarker under the key plus "marker".
 * getSleepLogRaw returns the cached object, or creates and caches one and then fills it from those
 * files. saveSleepLog writes both files back. reset clears only the map.
 */
package com.solnolix.koalasdk.dataObject;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SleepLogRawCache {
    public static String root = Environment.getExternalStorageDirectory().toString();
    public static String folder = "/KOALA/";
    private static volatile SleepLogRawCache sleepLogRawCache = null;

    public Map<String, SleepLogRaw> sleepLogRaws = new HashMap<>();

    /**
     * The first call also creates the storage folder, which the later file reads and writes depend
     * on.
     */
    public static SleepLogRawCache getInstance() {
        if (sleepLogRawCache == null){
            sleepLogRawCache = new SleepLogRawCache();
            File dir = new File(root + folder);
            dir.mkdirs();
        }
        return sleepLogRawCache;
    }

    public static void saveSleepLog(SleepLogRaw sleepLogRaw) throws IOException {
        writeDataToFile(sleepLogRaw.getKey(), sleepLogRaw.raw);
        writeTextToFile(sleepLogRaw.getKey(), sleepLogRaw.ffMarker + "");
    }

    public static SleepLogRaw getSleepLogRaw(int year, int month, int day) {
        String key = String.format("%04d%02d%02d",year, month, day);
        SleepLogRaw sleepLogRaw = getInstance().sleepLogRaws.get(key);
        if (sleepLogRaw != null) {
            return sleepLogRaw;
        } else {
            sleepLogRaw = new SleepLogRaw();
            sleepLogRaw.year = year;
            sleepLogRaw.month = month;
            sleepLogRaw.day = day;
            // The object is cached before loading, so a failed read still leaves it, with whatever
            // fields were already set, to be returned on later calls.
            getInstance().sleepLogRaws.put(key, sleepLogRaw);

            if (getFileExist(key)) {
                // load from file;
                try {
                    sleepLogRaw.raw = readDataFromFile(key);
                    // An empty or non-numeric marker file leaves ffMarker at -1.
                    sleepLogRaw.ffMarker = Integer.parseInt(readTextFromFile(key));
                } catch (IOException | NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            return sleepLogRaw;
        }
    }

    public static String getFileName(String filename) {
        return root + folder + filename;
    }

    /**
     * A missing file is created empty, so the read methods return an empty string rather than
     * failing, and that empty file stays on disk.
     */
    public  static File getFile(String filename) throws IOException {
        File logFile = new File(getFileName(filename));
        if (!logFile.exists()) {
            logFile.createNewFile();
        }
        return logFile;
    }

    public  static boolean getFileExist(String filename){
        File logFile = new File(getFileName(filename));
        return logFile.exists();
    }

    public static void writeDataToFile(String filename, String data) throws IOException {
        File logFile = getFile(filename);
        FileWriter fw = new FileWriter(logFile.getAbsoluteFile());
        BufferedWriter bw = new BufferedWriter(fw);
        bw.write(data);
        bw.close();
    }

    public static String readDataFromFile(String filename) throws IOException {
        File logFile = getFile(filename);
        FileReader reader = new FileReader(logFile);
        // The buffer is sized from the file's byte length, which equals its character count for
        // ASCII content such as hex digits.
        char[] chars = new char[(int) logFile.length()];
        reader.read(chars);
        String content = new String(chars);
        reader.close();
        return content;
    }

    public static void writeTextToFile(String filename, String data) throws IOException {
        // Data and marker share a key but live in separate files; saveSleepLog writes the data
        // file first.
        File logFile = getFile(filename +"marker");
        FileWriter fw = new FileWriter(logFile.getAbsoluteFile());
        BufferedWriter bw = new BufferedWriter(fw);
        bw.write(data);
        bw.close();
    }

    public static String readTextFromFile(String filename) throws IOException {
        File logFile = getFile(filename + "marker");
        FileReader reader = new FileReader(logFile);
        char[] chars = new char[(int) logFile.length()];
        reader.read(chars);
        String content = new String(chars);
        reader.close();
        return content;
    }

    /**
     * The files stay, so the next getSleepLogRaw for a day reloads that day from disk.
     */
    public static void reset(){
        getInstance().sleepLogRaws = new HashMap<>();
    }
}
