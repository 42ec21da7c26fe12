/*
 * Downloads a camera photo's original into a given file and suspends until the pull ends. The
 * MediaFile is first re-resolved with MediaUtils.live. True means the pull finished and the file
 * is non-empty; on failure or cancellation the partial file is deleted, and cancellation also
 * stops the pull.
 */
package com.fenlerex.plugin.utils

import android.util.Log
import dji.v5.common.error.IDJIError
import dji.v5.manager.datacenter.media.MediaFile
import dji.v5.manager.datacenter.media.MediaFileDownloadListener
import kotlinx.coroutines.suspendCancellableCoroutine
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlin.coroutines.resume

object MediaDownloader {

    private const val TAG = "MediaDownloader"

    /** 从飞机下载原图到 dest；成功（文件完整非空）返回 true。 */
    suspend fun download(m: MediaFile, dest: File): Boolean {
        val media = MediaUtils.live(m) ?: m
        dest.parentFile?.mkdirs()
        val out = try {
            BufferedOutputStream(FileOutputStream(dest, false))
        } catch (e: Exception) {
            Log.e(TAG, "open ${dest.name} failed: ${e.message}")
            return false
        }
        return suspendCancellableCoroutine { cont ->
            var writeFailed = false
            fun finish(ok: Boolean) {
                runCatching { out.close() }.onFailure { writeFailed = true }
                val good = ok && !writeFailed && dest.length() > 0
                if (!good) dest.delete()
                if (cont.isActive) cont.resume(good)
            }
            cont.invokeOnCancellation {
                runCatching { media.stopPullOriginalMediaFileFromCamera(null) }
                runCatching { out.close() }
                dest.delete()
            }
            try {
                media.pullOriginalMediaFileFromCamera(0, object : MediaFileDownloadListener {
                    override fun onStart() {
                        Log.i(TAG, "${media.fileName} start download")
                    }

                    override fun onProgress(total: Long, current: Long) {}

                    override fun onRealtimeDataUpdate(data: ByteArray, position: Long) {
                        try {
                            out.write(data)
                        } catch (e: Exception) {
                            writeFailed = true
                            Log.e(TAG, "write error: ${e.message}")
                        }
                    }

                    override fun onFinish() {
                        finish(true)
                    }

                    override fun onFailure(error: IDJIError) {
                        Log.e(TAG, "download ${media.fileName} failed: ${error.errorCode()}")
                        finish(false)
                    }
                })
            } catch (e: Throwable) {
                Log.e(TAG, "download ${media.fileName} threw", e)
                finish(false)
            }
        }
    }
}
