/*
 * Lists media files from the camera (DJI MediaFile) as cards in a RecyclerView. A full bind sets
 * the name, the date and the marks, then shows a cached thumbnail or pulls one from the camera
 * asynchronously. A bind carrying PAYLOAD_LABEL redraws only the marks. Each holder stores the
 * bound fileIndex in its root view's tag, and the async callback checks that tag before drawing,
 * so a late bitmap cannot land on a reused row. onViewRecycled clears the tag, the Glide request
 * and the bound file. The adapter owns the assignments map and passes it to the holders on every
 * bind.
 */
package com.fenlerex.plugin.adapter

import android.app.Activity
import android.graphics.Bitmap
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.fenlerex.plugin.R
import com.fenlerex.plugin.data.repository.PhotoAttrStore
import com.fenlerex.plugin.data.repository.PhotoRole
import com.fenlerex.plugin.databinding.ItemMediaBinding
import com.fenlerex.plugin.upload.UploadedMarks
import com.fenlerex.plugin.utils.MediaUtils
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import dji.v5.manager.datacenter.media.MediaFile
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import java.lang.ref.WeakReference

class MediaListAdapter(
    private val onItemClick: (MediaFile) -> Unit
) : ListAdapter<MediaFile, MediaListAdapter.MediaViewHolder>(MediaDiffCallback) {

    // 载荷：指派/标记变化时只刷新标记文案，不重取缩略图
    companion object { const val PAYLOAD_LABEL = "PAYLOAD_LABEL" }

    /**
     * Keyed by MediaUtils.key of the file name, valued with the assigned type. Passed as an
     * argument because MediaViewHolder is a nested, not inner, class and cannot read this field.
     */
    private var assignments: Map<String, String> = emptyMap()

    /** 更新指派结果并刷新标记 */
    fun setAssignments(map: Map<String, String>) {
        assignments = map
        notifyItemRangeChanged(0, itemCount, PAYLOAD_LABEL)
    }

    // 只刷新标记文案，不重取缩略图
    fun refreshMarks() = notifyItemRangeChanged(0, itemCount, PAYLOAD_LABEL)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MediaViewHolder {
        val binding = ItemMediaBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return MediaViewHolder(binding, onItemClick)
    }

    override fun onBindViewHolder(holder: MediaViewHolder, position: Int) {
        holder.bind(getItem(position), assignments)
    }

    /**
     * Only a payload list that contains PAYLOAD_LABEL takes the marks-only path; any other payload
     * falls through to the full bind, including the thumbnail load.
     */
    override fun onBindViewHolder(holder: MediaViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.contains(PAYLOAD_LABEL)) holder.updateMarks(getItem(position), assignments)
        else super.onBindViewHolder(holder, position, payloads)
    }

    override fun onViewRecycled(holder: MediaViewHolder) {
        super.onViewRecycled(holder)
        // Clearing cancels the Glide load so the view is not filled by the old request. It also
        // nulls the tag, so a camera callback still pending for the old file fails the tag check.
        holder.clear()
    }

    class MediaViewHolder(
        val binding: ItemMediaBinding,
        private val onItemClick: (MediaFile) -> Unit
    ) : RecyclerView.ViewHolder(binding.root) {

        /**
         * Read by the click listener created once in init; it is null after clear, so taps on a
         * recycled row do nothing.
         */
        private var currentData: MediaFile? = null
        val TAG = "MediaViewHolder"
        init {
            binding.cvImg.setOnClickListener {
                currentData?.let { onItemClick(it) }
            }
        }

        fun clear() {
            Glide.with(binding.ivImg.context).clear(binding.ivImg)
            binding.root.tag = null
            currentData = null
        }

        fun bind(data: MediaFile, assignments: Map<String, String>) {
            currentData = data
            // Must be set before loadThumbnail, because the camera callback compares this tag with
            // the fileIndex it captured.
            binding.root.tag = data.fileIndex

            binding.tvName.text = data.fileName
            // Shows a dash when MediaUtils cannot produce a date for the file.
            binding.tvTime.text = MediaUtils.dateText(data).ifEmpty { "—" }

            updateMarks(data, assignments)
            loadThumbnail(data)
        }

        /**
         * Uses the same rules as the local adapter: the tags joined with " · ", the uploaded flag,
         * the AI box count badge hidden at 0, and the assigned type.
         */
        fun updateMarks(data: MediaFile, assignments: Map<String, String>) {
            val ctx = binding.root.context
            val attr = PhotoAttrStore.get(data.fileName)
            val tags = mutableListOf<String>()
            if (attr.edited) tags.add(ctx.getString(R.string.media_edited_mark))
            if (attr.role == PhotoRole.AUX) tags.add(ctx.getString(R.string.media_role_aux))
            binding.tvMark.text = tags.joinToString(" · ")
            binding.tvUploaded.visibility = if (UploadedMarks.has(data.fileName)) View.VISIBLE else View.GONE
            // AI 识别到的吊点数量
            val n = com.fenlerex.plugin.data.repository.PayloadDetectionStore.get(data.fileName)?.boxes?.size ?: 0
            binding.tvAi.visibility = if (n > 0) View.VISIBLE else View.GONE
            binding.tvAi.text = ctx.getString(R.string.activity_media_payload_badge, n)
            
            val key = com.fenlerex.plugin.utils.MediaUtils.key(data.fileName)
            val assignedType = assignments[key]
            
            // 已指派
            binding.btnType.visibility = if (assignedType != null) View.VISIBLE else View.GONE
            binding.btnType.text = if (assignedType != null) ctx.getString(R.string.hy_assigned_tag, assignedType) else null
            binding.ivCheck.visibility = if (assignedType != null) View.VISIBLE else View.GONE
            
            // Reset to 0 on the unassigned branch because holders are reused across files.
            binding.cvImg.strokeWidth = if (assignedType != null) 4 else 0
        }

        private fun loadThumbnail(data: MediaFile) {
            val bitmap = data.thumbNail
            if (bitmap != null) {
                displayImage(bitmap)
            } else {
                // The placeholder replaces whatever the reused view last showed while the pull is
                // in flight; on failure it stays, and no retry is made.
                binding.ivImg.setImageResource(R.color.placeholder_gray)
                // The weak reference keeps the pending camera request from holding the holder
                // alive; if the holder is collected, the bitmap is dropped.
                val weakReference = WeakReference(this)
                data.pullThumbnailFromCamera(object : CommonCallbacks.CompletionCallbackWithParam<Bitmap> {
                    override fun onSuccess(bmp: Bitmap) {
                        // The callback thread is not controlled here, so the view work is posted
                        // to the Android main thread through RxAndroid.
                        AndroidSchedulers.mainThread().scheduleDirect {
                            val holder = weakReference.get()
                            // For example, a holder bound to index 5 and then rebound to index 9
                            // has tag 9, so the bitmap for 5 is logged and discarded. A cleared
                            // holder has a null tag and also discards it.
                            if (holder != null && holder.binding.root.tag == data.fileIndex) {
                                holder.displayImage(bmp)
                            } else {
                                Log.d(TAG, "ViewHolder reused or collected, ignoring thumbnail.")
                            }
                        }
                    }

                    override fun onFailure(error: IDJIError) {
                        AndroidSchedulers.mainThread().scheduleDirect {
                            Log.e(TAG, "Thumbnail load failed: ${error.description()}")
                        }
                    }
                })
            }
        }

        fun displayImage(bitmap: Bitmap) {
            val context = binding.ivImg.context
            // Only draws for a live Activity context, since Glide rejects a destroyed Activity.
            // With any other context type, the bitmap is silently not shown.
            if (context is Activity && !context.isDestroyed) {
                Glide.with(context)
                    .load(bitmap)
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(binding.ivImg)
            }
        }
    }

    object MediaDiffCallback : DiffUtil.ItemCallback<MediaFile>() {
        /**
         * Identity is the camera fileIndex, and contents compare only fileName, so a change with
         * the same name does not rebind the row or refetch its thumbnail.
         */
        override fun areItemsTheSame(oldItem: MediaFile, newItem: MediaFile): Boolean =
            oldItem.fileIndex == newItem.fileIndex
        override fun areContentsTheSame(oldItem: MediaFile, newItem: MediaFile): Boolean =
            oldItem.fileName == newItem.fileName
    }

}
