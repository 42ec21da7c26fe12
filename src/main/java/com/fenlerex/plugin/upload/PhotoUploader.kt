/*
 * Queues photo uploads so the UI never blocks. enqueue registers a Spec under the UploadQueue job
 * id and launches a coroutine on the main dispatcher, where a shared mutex lets only one run
 * execute at a time. run resolves each item to a non-empty local original, attaches its rects, and
 * submits everything through uploadLabels while reporting status to UploadQueue. A failed job
 * keeps its Spec so retry can relaunch the same job, and success removes it and marks the item
 * names as uploaded.
 */
package com.fenlerex.plugin.upload

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Log

import com.fenlerex.plugin.data.model.Coor
import com.fenlerex.plugin.data.model.MediaBean
import com.fenlerex.plugin.data.model.PayloadClassMap
import com.fenlerex.plugin.data.model.Rect
import com.fenlerex.plugin.data.repository.LocalPhotoStore
import com.fenlerex.plugin.data.repository.PayloadDetectionStore
import com.fenlerex.plugin.data.repository.PhotoAttrStore
import com.fenlerex.plugin.data.repository.ProjectRepository
import com.fenlerex.plugin.data.repository.ReviewStore
import com.fenlerex.plugin.utils.LocalFileUtils
import com.fenlerex.plugin.utils.MediaDownloader
import com.fenlerex.plugin.utils.NetworkResult

import dji.v5.manager.datacenter.media.MediaFile

import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 原图上传：把照片原文件连同标注（rects）经 [ProjectRepository.uploadLabels] 提交，
 * 上传任务在 [UploadQueue] 中排队，失败可重试。
 */
object PhotoUploader {

    private const val TAG = "PhotoUploader"

    /** 上传单元：统一「有 DJI 句柄 / 仅本地文件」两种来源 */
    data class Item(
        val name: String,
        val media: MediaFile?,   // 有则可从飞机下载原图
        val file: File?,         // 本地原图文件
    )

    // === 异步上传调度：入队即返回、按 job 推进、可重试（同一时刻只跑一个上传）===
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Serialises every run across all jobs; later launches suspend here until the current upload
     * releases it.
     */
    private val mutex = Mutex()
    private class Spec(
        val ctx: Context, val repository: ProjectRepository, val projectId: Int, val taskId: Int,
        val items: List<Item>, val onDone: ((Boolean, String) -> Unit)?,
    )
    /**
     * An entry stays until its job succeeds, so its presence is exactly what canRetry reports.
     */
    private val specs = ConcurrentHashMap<String, Spec>()

    /** 入队（UI 不阻塞；完成经 onDone 回传，job 进队列可重试）。 */
    fun enqueue(
        context: Context,
        repository: ProjectRepository,
        projectId: Int,
        taskId: Int,
        items: List<Item>,
        title: String,
        type: UploadType = UploadType.PHOTO,
        onDone: ((Boolean, String) -> Unit)? = null,
    ) {
        val job = UploadQueue.create(type, title)
        /**
         * Only the application context is kept, because this process-wide map can hold the spec
         * long after the caller is gone.
         */
        specs[job.id] = Spec(context.applicationContext, repository, projectId, taskId, items, onDone)
        launch(job.id)
    }

    fun canRetry(jobId: String): Boolean = specs.containsKey(jobId)

    /** 重试一次失败的上传（同 job slot）。 */
    fun retry(jobId: String) {
        // Unknown job ids and jobs that already succeeded are ignored.
        specs[jobId] ?: return
        launch(jobId)
    }

    private fun launch(jobId: String) {
        val s = specs[jobId] ?: return
        // Progress and sent bytes are reset so a retry starts from zero rather than showing stale
        // figures.
        UploadQueue.update(jobId) {
            it.copy(status = UploadStatus.PENDING, progress = 0, bytesSent = 0L, message = "排队中")
        }
        scope.launch {
            val (ok, msg) = mutex.withLock { run(s.ctx, s.repository, jobId, s.projectId, s.taskId, s.items) }
            if (ok) {
                specs.remove(jobId)
                UploadedMarks.add(s.items.map { it.name })
            }
            // onDone runs on the main dispatcher for both outcomes, after the lock is released and
            // the spec bookkeeping is done.
            s.onDone?.invoke(ok, msg)
        }
    }

    private suspend fun run(
        ctx: Context, repository: ProjectRepository, jobId: String,
        projectId: Int, taskId: Int, items: List<Item>,
    ): Pair<Boolean, String> {
        try {
            UploadQueue.update(jobId) { it.copy(message = "正在准备原图…") }
            val beans = items.mapIndexed { i, it ->
                // 本地文件（已落地）优先，否则飞机原图下载到 App 目录
                val file = when {
                    // An existing local file wins only if it is non-empty; a zero-length file
                    // falls through to the aircraft copy.
                    it.file?.exists() == true && it.file.length() > 0 -> it.file
                    // If this resolves to null and no file was usable, error() throws, the catch
                    // below fails the job, and UploadQueue.start is never reached.
                    it.media != null -> ensureLocal(ctx, it.media)
                    else -> null
                } ?: error("${it.name} 原图不可用：请先在飞机媒体库加载或本地导入")
                // type is the 1-based position in items, so the third item gets type 3.
                MediaBean(
                    type = i + 1,
                    file = file,
                    mediaFile = it.media,
                    labelInfo = rectsFor(it.name, file).toMutableList(),
                )
            }
            UploadQueue.start(jobId)
            val r = repository.uploadLabels(jobId, projectId, taskId, beans)
            return when (r) {
                is NetworkResult.Success -> { UploadQueue.done(jobId); true to "上传完成：${items.first().name}" }
                else -> { UploadQueue.fail(jobId, r.message ?: "上传失败"); false to "上传失败：${r.message}" }
            }
        } catch (e: Exception) {
            Log.e(TAG, "upload failed", e)
            UploadQueue.fail(jobId, e.message ?: "失败")
            return false to (e.message ?: "上传失败")
        }
    }

    /** 原图本地文件：先走缓存路径，再看 App 照片目录，否则从飞机下载；下载失败返回 null。 */
    private suspend fun ensureLocal(ctx: Context, m: MediaFile): File? {
        // The lookup order is cached path, then the app photo directory, then a download, and each
        // step accepts only a non-empty file.
        val cachedPath = PhotoAttrStore.get(m.fileName).localPath
        if (cachedPath != null) {
            File(cachedPath).takeIf { it.exists() && it.length() > 0 }?.let { return it }
        }
        val dir = LocalFileUtils.getPhotoDir(ctx).apply { mkdirs() }
        val f = File(dir, m.fileName)
        if (f.exists() && f.length() > 0) return f
        val saved = MediaDownloader.download(m, f)
        // Only a successful download records the path, so later calls hit the cache instead of
        // downloading again.
        if (saved) {
            val a = PhotoAttrStore.get(m.fileName)
            PhotoAttrStore.put(ctx, a.copy(localPath = f.absolutePath))
        }
        return if (saved) f else null
    }

    /** 不下载的原图查找：已导入原图 → 本地缓存路径 → 否则 null。 */
    fun localFileOf(ctx: Context, name: String): File? {
        // Never downloads: an imported original comes first, then a non-empty cached path,
        // otherwise null.
        LocalPhotoStore.find(ctx, name)?.let { return it }
        val cachedPath = PhotoAttrStore.get(name).localPath
        if (cachedPath != null) {
            File(cachedPath).takeIf { it.exists() && it.length() > 0 }?.let { return it }
        }
        return null
    }

    /** 该照片的标注（转平台 rects）：审阅结果优先；否则回退检测结果，
     *  按文件解码出的像素尺寸把框还原成像素坐标；再无则空。 */
    fun rectsFor(fileName: String, file: File): List<Rect> {
        val review = ReviewStore.get(fileName)
        // A non-null review list is returned as is, even when empty, so a reviewed photo with no
        // boxes never falls back to detection.
        review.rects?.let { return it }
        val det = PayloadDetectionStore.get(fileName) ?: return emptyList()
        // Decoding bounds only fills outWidth and outHeight without allocating pixels.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, opts)
        return det.boxes.mapIndexedNotNull { i, box ->
            val px = det.rectOf(box, opts.outWidth, opts.outHeight) ?: return@mapIndexedNotNull null
            val maskType = PayloadClassMap.maskType(box)
            Rect(
                confidence = (box.confidence * 100).toInt(),
                coor = Coor(x = px.left.toInt(), y = px.top.toInt(), width = px.width().toInt(), height = px.height().toInt()),
                label = "${i + 1}-$maskType",
                maskType = maskType,
                uuid = UUID.randomUUID().toString(),
            )
        }
    }
}
