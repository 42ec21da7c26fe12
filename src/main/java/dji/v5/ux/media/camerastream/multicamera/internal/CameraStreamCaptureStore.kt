/*
 * Manages two kinds of file output for camera streams: one open-ended raw stream capture that
 * callers feed frame by frame, and one-off YUV frame snapshots. A capture is open between
 * startStreamCapture and stopStreamCapture, and streamFile and streamOutputStream together hold
 * that state. Frame writes, the capture's close and async snapshot saves share one lazily created
 * executor, so disk I/O stays off the caller's thread and a capture closes after its queued writes.
 * close() ends any capture and shuts the executor down once its queued tasks are done; a later
 * call builds a new one.
 */
package dji.v5.ux.media.camerastream.multicamera.internal

import dji.v5.utils.common.LogUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Writes raw stream captures and single YUV frames to files.
 */
internal class CameraStreamCaptureStore(
    private val directoryProvider: () -> File = { File(LogUtils.getLogPath()) },
    private val yuvDirectoryProvider: () -> File = { File(LogUtils.getLogPath() + "STREAM_PIC") },
    private val executorFactory: () -> Executor = { Executors.newSingleThreadExecutor() },
) {

    // A non-null value is what marks a capture as active; stopStreamCapture resets it.
    private var streamFile: File? = null
    private var streamOutputStream: FileOutputStream? = null
    private var streamExecutor: Executor? = null

    private fun getExecutor(): Executor {
        // Creates the executor on first use and keeps it. With the default single-thread executor,
        // stream writes run in the order they were submitted.
        return streamExecutor ?: executorFactory().also { streamExecutor = it }
    }

    val isStreamCaptureActive: Boolean get() = streamFile != null

    /**
     * Opens a new capture file in the stream directory and returns it.
     */
    fun startStreamCapture(fileName: String): File {
        stopStreamCapture()
        val streamDir = directoryProvider()
        if (!streamDir.exists()) {
            streamDir.mkdirs()
        }
        val file = File(streamDir, fileName)
        // Opening the stream truncates any existing file with this name. A file that can't be
        // opened leaves no capture active.
        streamOutputStream = FileOutputStream(file)
        streamFile = file
        return file
    }

    fun writeStreamFrame(data: ByteArray, offset: Int, length: Int) {
        // Frames that arrive while no capture is open are dropped silently. Keeping the stream in
        // a local means the task writes to the stream that was open when it was submitted.
        val stream = streamOutputStream ?: return
        try {
            getExecutor().execute {
                try {
                    stream.write(data, offset, length)
                } catch (e: Exception) {
                    LogUtils.e(TAG, "writeStreamFrame failed", e)
                }
            }
        } catch (e: Exception) {
            // Covers submission failures, such as the executor rejecting the task.
            LogUtils.e(TAG, "submit stream frame failed", e)
        }
    }

    fun stopStreamCapture(): File? {
        val file = streamFile
        val stream = streamOutputStream
        // The store leaves capture mode at once; the stream is closed on the executor after the
        // writes queued before it, even if flush or close throws. The return value is null when no
        // capture was open.
        streamOutputStream = null
        streamFile = null
        val close = Runnable {
            try {
                stream?.flush()
                stream?.close()
            } catch (e: Exception) {
                LogUtils.e(TAG, "stopStreamCapture failed", e)
            }
        }
        if (stream != null) streamExecutor?.execute(close) ?: close.run()
        return file
    }

    @Throws(IOException::class)
    fun saveYuvFrame(frameData: ByteArray, offset: Int, length: Int, fileName: String): File {
        val yuvDir = yuvDirectoryProvider()
        if (!yuvDir.exists()) {
            yuvDir.mkdirs()
        }
        // An existing file is overwritten. use() closes the stream even when the write fails, and
        // the IOException then reaches the caller.
        val file = File(yuvDir.absolutePath, fileName)
        file.outputStream().use { os ->
            os.write(frameData, offset, length)
            os.flush()
        }
        return file
    }

    /**
     * Saves a YUV frame on the executor and reports the saved file or the error through [onResult].
     */
    fun saveYuvFrameAsync(
        frameData: ByteArray,
        offset: Int,
        length: Int,
        fileName: String,
        onResult: (FrameSaveResult) -> Unit,
    ) {
        // onResult is called exactly once: on the executor thread after the save succeeds or
        // fails, or on the caller's thread if the task could not be submitted.
        try {
            getExecutor().execute {
                try {
                    onResult(FrameSaveResult(saveYuvFrame(frameData, offset, length, fileName), null))
                } catch (e: Exception) {
                    LogUtils.e(TAG, "saveYuvFrameAsync failed", e)
                    onResult(FrameSaveResult(null, e))
                }
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "submit yuv frame failed", e)
            onResult(FrameSaveResult(null, e))
        }
    }

    fun close() {
        stopStreamCapture()
        // shutdown lets the queued writes, the close and frame saves run, so each onResult is called.
        (streamExecutor as? ExecutorService)?.shutdown()
        streamExecutor = null
    }

    private companion object {
        private const val TAG = "CameraStreamCaptureStore"
    }
}
