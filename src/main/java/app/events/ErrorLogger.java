/*
 * Keeps one growing in-memory log string, seeded with device details, and rewrites all of it to
 * ErrorDiagnosis.log in MainActivity.instance's cache directory after every logException or
 * logMessage call. Each entry records a tag and either a stack trace or a message, and lastError
 * holds the most recent message. readLog reads the file back into one string.
 * MainActivity.instance must already exist when saving or reading, since both use its cache
 * directory.
 */
package app.events;

import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

import net.telmerel.android.umaevents.MainActivity;

/**
 * Collects device information and errors into a diagnosis log.
 */
public class ErrorLogger {
    /**
     * Created at class load, so the device datetime in the log is the time this class was first
     * used.
     */
    public static ErrorLogger instance = new ErrorLogger();

    /**
     * Never trimmed; every entry adds to it, and saveLog writes the whole string each time.
     */
    public String log = "";
    /**
     * Holds err.getMessage(), which can be null.
     */
    public String lastError = "";

    static String logFileName = "ErrorDiagnosis.log";

    public ErrorLogger() {
        this.log += deviceInfo();
    }

    /** Provides information on the device that may be helpful for debugging. */
    public static String deviceInfo() {
        String info = "";
        info += "Device: " + Build.DEVICE + "\n";
        info += "Model: " + Build.MODEL + "\n";
        info += "Product: " + Build.PRODUCT + "\n";
        info += "Manufacturer: " + Build.MANUFACTURER + "\n";
        info += "Brand: " + Build.BRAND + "\n";
        info += "Display: " + Build.DISPLAY + "\n";
        info += "Hardware: " + Build.HARDWARE + "\n";
        info += "Android Version: " + Build.VERSION.RELEASE + "\n";
        info += "Android API Level: " + Build.VERSION.SDK_INT + "\n";
        info += "Device datetime: " + new Date().toString() + "\n";
        return info;
    }

    /** Outputs stack-trace of error */
    public static String stackTraceOf(Throwable e) {
        StringWriter sw = new StringWriter();
        // Autoflush makes sure printStackTrace's output is in the StringWriter before it is read.
        PrintWriter pw = new PrintWriter(sw, true);
        e.printStackTrace(pw);
        return sw.getBuffer().toString();
    }

    /**
     * Returns null when no file exists. readLine drops the "\r\n" that saveLog writes, so "a\nb"
     * saved as "a\r\n||b" reads back as "a||b". After an IO error it returns whatever was read so
     * far.
     */
    public static String readLog() {
        File file = new File(MainActivity.instance.getCacheDir(), ErrorLogger.logFileName);
        if (!file.exists()) { return null; }
        StringBuilder text = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            for (String line; (line = br.readLine()) != null; ) {
                text.append(line);
            }
        } catch(FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return text.toString();
    }

    /**
     * Logs an exception to the log and saves it.
     */
    public void logException(String tag, Exception err) {
        this.lastError = err.getMessage();
        this.log += "\n\nTag: " + tag + "\n";
        this.log += "Error: " + ErrorLogger.stackTraceOf(err) + "\n";
        this.saveLog();
    }

    /**
     * Logs a message to the log and saves it.
     */
    public void logMessage(String tag, String msg){
        this.lastError = msg;
        this.log += "\n\nTag: " + tag + "\n";
        this.log += "Error: " + msg + "\n";
        this.saveLog();
    }

    /**
     * Writes the whole log to the log file in the cache directory.
     */
    public void saveLog(){
        String timestamp = new Date().toString();
        File file = new File(MainActivity.instance.getCacheDir(), ErrorLogger.logFileName);
        // Each save puts the time of the save ahead of the whole log.
        String logEntry = "[" + timestamp + "]\n\n" + this.log;
        // Each newline becomes "\r\n" followed by a "||" marker at the start of the next line.
        logEntry = logEntry.replaceAll("\n","\r\n||");
        try {
            // Replaces the file on every save; write errors are only printed.
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(logEntry.getBytes());
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
