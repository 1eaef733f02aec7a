/*
 * Reports device load: RAM figures from the system ActivityManager, and this process's CPU share,
 * found by running a one-shot top and parsing its output. The memory helpers read a MemoryInfo
 * that getMemoryInfo has filled. getCpuProcessUsage stands alone and returns 0 when the command
 * fails or no output line contains the pid.
 */
package io.valnevo.network

import android.app.ActivityManager
import android.content.Context

import java.io.BufferedReader
import java.io.InputStreamReader

import timber.log.Timber

fun getMemoryInfo(context: Context): ActivityManager.MemoryInfo {
    val memoryInfo = ActivityManager.MemoryInfo()
    context.getSystemService(ActivityManager::class.java).getMemoryInfo(memoryInfo)
    return memoryInfo
}

fun ActivityManager.MemoryInfo.getRamUsagePercent(): Float {
    // Used share of total RAM, e.g. total 4096 MB with 1024 MB available gives 3072 / 4096 * 100 =
    // 75.
    return (totalMem.toFloat() - availMem.toFloat()) / totalMem * 100
}

fun ActivityManager.MemoryInfo.getRamTotalMB(): Long {
    // Bytes to MiB with integer division, so any remainder is truncated.
    return totalMem / (1024 * 1024)
}

fun getCpuProcessUsage(): Int {
    try {
        val rt = Runtime.getRuntime()
        val pid = android.os.Process.myPid().toString()
        val proc = rt.exec("top -n 1 -o PID,%CPU")
        // The reader is closed and the process ended on every way out.
        try {
            BufferedReader(InputStreamReader(proc.inputStream)).use { reader ->
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    if (line!!.contains(pid)) { // process pid line
                        val usageString = line!!.split(" ").last()
                        // The last space-separated field is taken as %CPU, truncated, then divided
                        // by the core count, e.g. "200.0" on 8 cores gives 25.
                        return usageString.toFloat().toInt() / rt.availableProcessors()
                    }
                }
            }
        } finally {
            proc.destroy()
        }
    } catch (e: Exception) {
        Timber.d(e, "Cannot get CPU usage")
    }
    return 0
}
