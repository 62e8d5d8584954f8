/*
 * Writes crash reports as timestamped text files in a private app directory and to Logcat, and
 * lets callers list, clear or fetch the newest report. All methods share one lazily created
 * directory, so reports written by logCrash are what the other methods read back.
 */
package com.fenvimex.anle.util

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CrashReporter(private val context:  Context) { 
    /**
     * Created on first access by any method, so the directory only appears once it is used.
     */
    private val logDirectory: File by lazy { 
        File(context.filesDir, "crash_logs").apply { 
            if (!exists()) mkdirs()
        }
    }
    /**
     * Names only vary per second, so two crashes in the same second share one name and the later
     * write replaces the earlier file.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US) 
    /** 
     * Логирует исключение в файл и в Logcat 
     */ 
    fun logCrash(message: String, throwable: Throwable) {
        val timestamp = dateFormat.format(Date())
        val logFileName = "crash_$timestamp.txt"
        val logFile = File(logDirectory, logFileName)
        // If any write step fails, including the package lookup, the catch still sends the
        // original throwable to Logcat.
        try {
            FileOutputStream(logFile).use { out ->
                PrintWriter(out).use { writer ->
                    writer.println("=== Crash Report ===")
                    writer.println("Time: $timestamp")
                    writer.println("Message: $message")
                    writer.println("Device: ${Build.MANUFACTURER} ${Build.MODEL}")
                    writer.println("Android Version: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
                    writer.println("App Version: ${context.packageManager.getPackageInfo(context.packageName, 0).versionName}")
                    writer.println("\nStacktrace:")
                    throwable.printStackTrace(writer)
                }
            }
            Log.e("CRASH_REPORT", "Crash logged to file: $logFileName")
            Log.e("CRASH_REPORT", "Message: $message", throwable)
        } catch (e: Exception) {
            Log.e("CRASH_REPORT", "Failed to log crash to file: ${e.message}")
            Log.e("CRASH_REPORT", "Original crash - Message: $message", throwable)
        }
    }
    /** 
     * Возвращает список файлов логов краша 
     */ 
    fun getCrashLogs(): List<File> { 
        // listFiles gives null when the directory is missing or unreadable; that becomes an empty
        // list.
        return logDirectory.listFiles()?.toList() ?: emptyList()
    }
    /** 
     * Очищает все логи краша 
     */ 
    fun clearCrashLogs() { 
        logDirectory.listFiles()?.forEach { it.delete() }
    }
    /** 
     * Возвращает файл последнего краша 
     */ 
    fun getLatestCrashLog(): File? {

        // Chooses by modification time, not name order; returns null when no logs exist.
        return getCrashLogs().maxByOrNull { it.lastModified() }
    }
}
