/*
 * Holds the state for labelling one drone photo. init stores the media file and the target folder.
 * downloadOriginalPhoto copies the original image into that folder and records its path in
 * filePath. downloadPhotoAIInfo then parses that path for auto-sensing targets and returns them as
 * AiSuggestion values. Because filePath links the two steps, the photo must be downloaded, or
 * found complete on disk, before the AI info can be parsed. destroy stops a pull in progress and
 * runs at most once, including when called from onCleared.
 */
package com.fenlerex.plugin.viewmodel

import android.graphics.Canvas
import android.graphics.RectF
import android.util.Log

import androidx.lifecycle.ViewModel

import com.fenlerex.plugin.data.model.AiSuggestion

import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import dji.v5.manager.datacenter.MediaDataCenter
import dji.v5.manager.datacenter.media.MediaFile
import dji.v5.manager.datacenter.media.MediaFileDownloadListener
import dji.v5.manager.datacenter.media.PhotoAIInfo
import dji.v5.manager.intelligent.AutoSensingTarget
import dji.v5.manager.intelligent.media.AIMediaHelper
import dji.v5.utils.common.StringUtils

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class LabelViewModel : ViewModel() {

    private companion object {
        const val TAG = "LabelViewModel"
    }

    /**
     * Set by init. Its fileName, fileIndex and fileSize decide the local file name and the cache
     * check in downloadOriginalPhoto.
     */
    var mediaFile: MediaFile? = null
    var photoDir: File? = null
    /**
     * Stays null until downloadOriginalPhoto finishes or finds a complete cached copy. While it is
     * null, downloadPhotoAIInfo does nothing.
     */
    var filePath: String? = null
    var imgType: Int = -1
    private val _xmpDataFlow = MutableStateFlow<String?>(null)
    val xmpDataFlow: StateFlow<String?> = _xmpDataFlow.asStateFlow()

    private val _aiSuggestions = MutableStateFlow<List<AiSuggestion>>(emptyList())
    val aiSuggestions: StateFlow<List<AiSuggestion>> = _aiSuggestions.asStateFlow()
    /**
     * Guards destroy so the stop request is sent once, even when destroy is called directly and
     * again from onCleared.
     */
    private var destroyed = false

    fun init(imgType : Int, mediaFile: MediaFile?, photoDir: File?) {
        this.imgType = imgType
        this.mediaFile = mediaFile
        this.photoDir = photoDir
    }

    /**
     * Results come only through the two callbacks and never through the aiSuggestions flow. If
     * filePath is null, neither callback is invoked.
     */
    fun downloadPhotoAIInfo(aiCanvas: Canvas?, onResult: (List<AiSuggestion>) -> Unit, onFailure: (String) -> Unit) {
        filePath?.apply {
            MediaDataCenter.getInstance().mediaManager.parsePhotoAIInfo(
                this,
                object : CommonCallbacks.CompletionCallbackWithParam<PhotoAIInfo> {
                    override fun onSuccess(photoAIInfo: PhotoAIInfo?) {
                        Log.i(TAG, "parsePhotoAIInfo onSuccess: count=${photoAIInfo?.autoSensingInfos?.size}")
                        // A null info or a null target list becomes an empty list, so onResult
                        // receives an empty list in that case.
                        val list: MutableList<AutoSensingTarget> =
                            photoAIInfo?.autoSensingInfos ?: ArrayList()

                        // A target without a rectangle is skipped; the others are still offered.
                        val mapped = list.mapNotNull { item ->
                            val rect = item.rect ?: return@mapNotNull null
                            // With a Canvas, the helper maps the target into that canvas's
                            // coordinates. Without one, the rectangle is scaled into the 0..1
                            // range.
                            val aiRectF = if (aiCanvas != null) {
                                AIMediaHelper.getTargetRect(item, aiCanvas)
                            } else {
                                // 若上层未传 Canvas，可回退为比例 RectF（0..1）
                                val l = rect.x.toFloat() / 10000f
                                // Example, together with l above: x=2500, y=1000, width=5000 and
                                // height=2000 give RectF(0.25, 0.10, 0.75, 0.30).
                                val t = rect.y.toFloat() / 10000f
                                val r = (rect.x + rect.width).toFloat() / 10000f
                                val b = (rect.y + rect.height).toFloat() / 10000f
                                RectF(l, t, r, b)
                            }
                            AiSuggestion(item.targetIndex, aiRectF, item.label)
                        }
                        onResult.invoke(mapped)
                    }

                    override fun onFailure(error: IDJIError) {
                        Log.e(TAG,"parsePhotoAIInfo onFailure: ${error.errorCode()}")
                        // onFailure receives the error code string, not the error description.
                        onFailure.invoke(error.errorCode())
                    }
                })
        }
    }

    fun downloadOriginalPhoto(onStart: (Boolean) -> Unit, onProgress: (Int) -> Unit, onSuccess: (String) -> Unit, onFailure: (String) -> Unit) {
        val tmpOffset = 0L
        val fileName :String? = mediaFile?.fileName
        val fileIndex : Int? = mediaFile?.fileIndex
        // If the media file has no name, a random UUID name is used, so that download never
        // matches a cached file on a later call.
        val imageFileName: String = fileName ?: UUID.randomUUID().toString() + ".jpg"
        val file = File(photoDir, imageFileName)
        val fileSize: Long = mediaFile?.fileSize ?: 0L
        // An existing file is reused only when the expected size is positive and the local length
        // matches it exactly. A partial or empty copy is downloaded again.
        if (file.exists() && fileSize > 0 && file.length() == fileSize) {
            filePath = file.absolutePath
            onSuccess.invoke(file.absolutePath)
            return
        }
        //1.创建输出流
        val fos = FileOutputStream(file, false)
        //2.创建缓冲流
        var bos = BufferedOutputStream(fos)
        // The first failed write; the download then ends as a failure instead of a success.
        var writeError: IOException? = null
        // The pull starts at offset 0, and the file was opened with append set to false, so each
        // download rewrites the whole file.
        mediaFile?.pullOriginalMediaFileFromCamera(0,object : MediaFileDownloadListener {
                override fun onStart() {
                    onStart.invoke(true)
                    Log.i(TAG, "$fileIndex start download")
                }

                override fun onProgress(total: Long, current: Long) {
                    val end = total + tmpOffset
                    val position = current + tmpOffset
                    val  progress = StringUtils.formatDouble(StringUtils.formatDouble((position.toDouble() / end)) * 100, "#0") + "%" //计算总进度
                    // The percent uses integer maths: current 512 of total 2048 gives 25, and a
                    // total of 0 reports 0. The formatted string above is used only for the log.
                    val progressPercent = if (total > 0) (current * 100 / total).toInt() else 0
                    onProgress.invoke(progressPercent)
                    Log.i("MediaFile", "$fileIndex  progress $progress")
                }

                override fun onRealtimeDataUpdate(data: ByteArray, position: Long) {
                    try {
                        // Each chunk is flushed as soon as it is written. A write error is logged
                        // and kept, and onFinish reports it.
                        bos.write(data)
                        bos.flush()
                    } catch (e: IOException) {
                        Log.e("MediaFile", "write error" + e.message)
                        if (writeError == null) writeError = e
                    }
                }

                override fun onFinish() {
                    try {
                        fos.close()
                        bos.close()
                        writeError?.let { throw it }
                        // filePath is set only after every write and both closes succeed.
                        // Otherwise onFailure is called instead of onSuccess.
                        filePath = file.absolutePath
                        onSuccess.invoke(file.absolutePath)
                    } catch ( e: IOException) {
                        Log.e("MediaFile", "close error" + e.toString())
                        onFailure.invoke(e.message ?: e.toString())
                    }
                    Log.i("MediaFile", "$fileIndex  download finish")
                }

                override fun onFailure(e: IDJIError) {
                    Log.e(TAG,"download error: $e")
                    runCatching { bos.close() }
                    onFailure.invoke(e.description())
                }
        })
    }

    fun destroy() {
        if (destroyed) return
        destroyed = true
        runCatching {
            // runCatching swallows any exception thrown by the stop call.
            mediaFile?.stopPullOriginalMediaFileFromCamera(null)
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Clears the XMP state before the pull is stopped.
        _xmpDataFlow.value = null
        destroy()
    }
}
