/*
 * Shows upload jobs as RecyclerView rows. ListAdapter diffs each submitted list through Diff,
 * which matches rows by job id and rebinds only when a job differs. VH.bind turns one job's type,
 * status, progress, byte counts, creation time and message into the item views. It also sends
 * retry clicks to PhotoUploader by job id.
 */
package com.fenlerex.plugin.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.fenlerex.plugin.R
import com.fenlerex.plugin.databinding.ItemUploadJobBinding
import com.fenlerex.plugin.upload.PhotoUploader
import com.fenlerex.plugin.upload.UploadJob
import com.fenlerex.plugin.upload.UploadStatus
import com.fenlerex.plugin.upload.UploadType

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 上传任务列表。 */
class UploadJobAdapter : ListAdapter<UploadJob, UploadJobAdapter.VH>(Diff) {

    object Diff : DiffUtil.ItemCallback<UploadJob>() {
        override fun areItemsTheSame(a: UploadJob, b: UploadJob) = a.id == b.id
        /**
         * Whole jobs are compared with UploadJob's equals, so any difference it reports, such as a
         * new progress value, makes the row rebind.
         */
        override fun areContentsTheSame(a: UploadJob, b: UploadJob) = a == b
    }

    class VH(private val b: ItemUploadJobBinding) : RecyclerView.ViewHolder(b.root) {
        /**
         * Each holder keeps its own formatter, which renders createdAt as clock time only, e.g.
         * 14:03:27.
         */
        private val fmt = SimpleDateFormat("HH:mm:ss", Locale.getDefault())

        fun bind(j: UploadJob) {
            val ctx = b.root.context
            b.tvType.setText(
                if (j.type == UploadType.PHOTO) R.string.upload_type_photo
                else R.string.upload_type_order
            )
            b.tvTitle.text = j.title

            // The when has no else branch, so it must cover every UploadStatus value. Only
            // UPLOADING shows the percentage: progress 42 gives "上传中 42%".
            val (statusText, color) = when (j.status) {
                UploadStatus.PENDING -> "等待中" to R.color.hy_text_secondary
                UploadStatus.UPLOADING -> "上传中 ${j.progress}%" to R.color.hy_primary
                UploadStatus.DONE -> "已完成" to R.color.hy_grade_confirmed
                UploadStatus.FAILED -> "失败" to R.color.hy_grade_high
            }
            b.tvStatus.text = statusText
            b.tvStatus.setTextColor(ContextCompat.getColor(ctx, color))

            // 不定进度仅用于「上传中但 bytesTotal 还未知」的阶段。
            b.progress.isIndeterminate = (j.status == UploadStatus.UPLOADING && j.bytesTotal <= 0L)
            // The value is set even while the bar is indeterminate, so it is already in place once
            // bytesTotal becomes known.
            b.progress.progress = j.progress

            // 失败任务的「重试」按钮：仅当 PhotoUploader.canRetry 为真时显示。
            val retryable = j.status == UploadStatus.FAILED && PhotoUploader.canRetry(j.id)
            b.btnRetry.visibility = if (retryable) View.VISIBLE else View.GONE
            // The listener is replaced on every bind, so a recycled holder always retries the job
            // it currently shows.
            b.btnRetry.setOnClickListener { PhotoUploader.retry(j.id) }

            // 已知总量时显示 "已传/总量 MB"，其后是创建时间 + 消息
            val sizePart = if (j.bytesTotal > 0L) "${mb(j.bytesSent)} / ${mb(j.bytesTotal)} · " else ""
            // With bytesSent 1572864 and bytesTotal 3145728 this reads "1.5 MB / 3.0 MB ·
            // 14:03:27", followed by " · message" when a message exists.
            b.tvDetail.text = sizePart + fmt.format(Date(j.createdAt)) +
                    (if (j.message.isNotEmpty()) " · ${j.message}" else "")
        }

        /**
         * Divides by 1024 twice and keeps one decimal. The default locale may print a comma as the
         * decimal separator.
         */
        private fun mb(v: Long): String = String.format(Locale.getDefault(), "%.1f MB", v / 1024.0 / 1024.0)
    }

    /**
     * attachToRoot is false because RecyclerView attaches the row view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(ItemUploadJobBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) = holder.bind(getItem(position))
}
