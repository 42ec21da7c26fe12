/*
 * Saves a file's contents through WaylineStore under the host's fly task id, marked "local", and
 * returns the resulting WaylineInfo.
 */
package com.fenlerex.plugin.ui.task

import android.content.Context

import com.fenlerex.plugin.wayline.WaylineInfo
import com.fenlerex.plugin.wayline.WaylineStore

import java.io.File

internal suspend fun SuspectFragment.loadKmzInfo(file: File, context: Context): WaylineInfo? =
    runCatching {
        // runCatching turns any exception from opening or saving into null; use closes the stream
        // even when save throws.
        file.inputStream().use { inputStream ->
            WaylineStore.save(context, host.flyTaskId, inputStream, file.name, "local")
        }
    }.getOrNull()
