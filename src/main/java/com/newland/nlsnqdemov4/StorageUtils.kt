package com.newland.nlsnqdemov4

import android.content.Context
import android.os.Environment
import android.os.StatFs
import android.util.Log

object StorageUtils {
    
    /**
     * Checks if there is enough space on the internal storage partition.
     * @param requiredFreeMB Minimum free space required in Megabytes.
     */
    fun isDiskSpaceSafe(context: Context, requiredFreeMB: Int = 3072): Boolean {
        val stats = StatFs(Environment.getDataDirectory().path)
        // For example, 4096-byte blocks × 1,000,000 available blocks is about 3906 MB, which
        // passes the default 3072 MB.
        val availableBytes = stats.blockSizeLong * stats.availableBlocksLong
        val availableMB = availableBytes / (1024 * 1024)
        
        val appFreeMB = getAppSpecificFreeSpace(context)
        
        Log.d("StorageCheck", "Free space: ${availableMB}MB / App dir free: ${appFreeMB}MB")
        
        // Both the data partition and the app's files directory need enough free space.
        val systemSafe = availableMB >= requiredFreeMB
        // This threshold is fixed at 500 MB and does not follow requiredFreeMB.
        val appSafe = appFreeMB >= 500 

        return systemSafe && appSafe
    }

    private fun getAppSpecificFreeSpace(context: Context): Long {
        val stats = StatFs(context.filesDir.absolutePath)
        return stats.blockSizeLong * stats.availableBlocksLong / (1024 * 1024)
    }
}
