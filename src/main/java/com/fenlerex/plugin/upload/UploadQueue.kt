/*
 * Holds upload jobs as an immutable list in a StateFlow, newest first, and every change replaces
 * the whole list so subscribers receive a new value. create adds a PENDING job, the interceptor
 * then calls start and progress, and callers end the job with done or fail.
 */
package com.fenlerex.plugin.upload

import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** 上传任务队列单例：创建 / 更新 / 查询任务，StateFlow 供界面订阅。 */
object UploadQueue {

    /** OkHttp 请求头：串联任务与拦截器。 */
    const val HEADER_JOB = "X-Upload-Job"

    private val _jobs = MutableStateFlow<List<UploadJob>>(emptyList())
    val jobs: StateFlow<List<UploadJob>> = _jobs.asStateFlow()

    private val seq = AtomicInteger(0)

    /** 创建一条排队中的任务并放到队首，返回该任务。 */
    fun create(type: UploadType, title: String): UploadJob {
        val job = UploadJob(
            id = "${seq.incrementAndGet()}-${UUID.randomUUID().toString().take(8)}",
            type = type,
            title = title
        )
        _jobs.update { listOf(job) + it }
        return job
    }

    fun update(id: String, transform: (UploadJob) -> UploadJob) {
        // An id that matches no job leaves the list unchanged. update retries on a concurrent change,
        // so no other thread's change is lost.
        _jobs.update { list -> list.map { if (it.id == id) transform(it) else it } }
    }

    /** 拦截器转发请求前调用：标记任务进入「上传中」（progress 保持原值）。 */
    fun start(id: String) = update(id) {
        it.copy(status = UploadStatus.UPLOADING, message = "上传中")
    }

    fun progress(id: String, sent: Long, total: Long) = update(id) {
        // For example, 512 of 1024 bytes gives 50. A full send gives 100 but is capped to 99, so
        // only done reports 100. A total of zero or less keeps the old value.
        val p = if (total > 0) (sent * 100 / total).toInt().coerceIn(0, 99) else it.progress
        it.copy(status = UploadStatus.UPLOADING, progress = p, bytesSent = sent, bytesTotal = total)
    }

    fun done(id: String, message: String = "上传完成") = update(id) {
        it.copy(status = UploadStatus.DONE, progress = 100, message = message)
    }

    /**
     * progress keeps its last value when a job fails.
     */
    fun fail(id: String, message: String) = update(id) {
        it.copy(status = UploadStatus.FAILED, message = message)
    }

    /** 清空已结束（完成/失败）的历史，保留进行中的。 */
    fun clearFinished() {
        _jobs.update { list -> list.filter { it.status == UploadStatus.PENDING || it.status == UploadStatus.UPLOADING } }
    }
}
