package com.lanrivik.android

import android.content.Context
import android.os.StatFs
import java.io.File
import kotlin.math.max
import kotlin.math.min

object HLSClient {
    lateinit var cacheDirectory: File

    lateinit var statfs: StatFs

    // Free space above 1 GB (or 1 GB when there is less), capped at 16 GB and at least 128 MB
    @JvmStatic
    fun cacheSize(): Long {
        val available = statfs.availableBytes
        // For example, 5 GB free gives 4 GB, 600 MB free gives 1 GB, and 40 GB free is capped to
        // 16 GB.
        val size = if (available > 1024L * 1024L * 1024L) available - 1024L * 1024L * 1024L else 1024L * 1024L * 1024L

        return max(min(size, 1024L * 1024L * 1024L * 16L), 1024L * 1024L * 128L)
    }

    /**
     * Must run before cacheSize, because both fields are lateinit and would throw if read unset.
     */
    fun init(context: Context) {
        cacheDirectory = context.cacheDir
        statfs = StatFs(context.cacheDir.path)
    }
}
