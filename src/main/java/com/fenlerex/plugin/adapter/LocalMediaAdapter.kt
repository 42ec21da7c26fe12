/*
 * Shows local photo files as cards in a RecyclerView. A full bind sets the name, the date and a
 * Glide thumbnail, then calls marks. A change that carries any payload calls only marks, so the
 * thumbnail is not reloaded. Marks read PhotoAttrStore, UploadedMarks, PayloadDetectionStore and
 * the assignments map each time they are bound, so callers must call refreshMarks or
 * setAssignments after those sources change. Items are matched by absolute path.
 */
package com.fenlerex.plugin.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.fenlerex.plugin.R
import com.fenlerex.plugin.data.repository.LocalPhotoStore
import com.fenlerex.plugin.data.repository.PayloadDetectionStore
import com.fenlerex.plugin.data.repository.PhotoAttrStore
import com.fenlerex.plugin.data.repository.PhotoRole
import com.fenlerex.plugin.databinding.ItemMediaBinding
import com.fenlerex.plugin.upload.UploadedMarks
import com.fenlerex.plugin.utils.MediaUtils
import java.io.File

class LocalMediaAdapter(
    private val onClick: (File) -> Unit,
) : ListAdapter<File, LocalMediaAdapter.VH>(Diff) {

    /**
     * Maps MediaUtils.key of a file name to its assigned type text; setAssignments replaces the
     * whole map rather than merging into it.
     */
    private var assignments: Map<String, String> = emptyMap()

    fun setAssignments(map: Map<String, String>) {
        assignments = map
        // The "marks" payload routes every row through the payload overload, so only the badges
        // are redrawn; with an empty list itemCount is 0 and nothing is notified.
        notifyItemRangeChanged(0, itemCount, "marks")
    }

    fun refreshMarks() { notifyItemRangeChanged(0, itemCount, "marks") }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        VH(ItemMediaBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(getItem(position))
    }

    /**
     * Any non-empty payload, whatever its value, takes the marks-only path; binds with no payload
     * (including DiffUtil content changes) fall through to the full bind.
     */
    override fun onBindViewHolder(holder: VH, position: Int, payloads: MutableList<Any>) {
        if (payloads.isNotEmpty()) holder.marks(getItem(position))
        else super.onBindViewHolder(holder, position, payloads)
    }

    inner class VH(private val b: ItemMediaBinding) : RecyclerView.ViewHolder(b.root) {
        /**
         * Set in bind so the click listener created once in init reports whichever file is bound
         * now; before the first bind, clicks are ignored.
         */
        private var file: File? = null
        init { b.cvImg.setOnClickListener { file?.let(onClick) } }

        fun bind(f: File) {
            file = f
            b.tvName.text = f.name
            b.tvTime.text = LocalPhotoStore.dateText(f)
            Glide.with(b.ivImg).load(f).centerCrop().into(b.ivImg)
            marks(f)
        }

        /**
         * Tags are joined in order, so an edited AUX photo shows "edited · aux" (from the string
         * resources) and a photo with neither flag gets empty text.
         */
        fun marks(f: File) {
            val ctx = b.root.context
            val attr = PhotoAttrStore.get(f.name)
            val tags = mutableListOf<String>()
            if (attr.edited) tags.add(ctx.getString(R.string.media_edited_mark))
            if (attr.role == PhotoRole.AUX) tags.add(ctx.getString(R.string.media_role_aux))
            b.tvMark.text = tags.joinToString(" · ")
            b.tvUploaded.visibility = if (UploadedMarks.has(f.name)) View.VISIBLE else View.GONE
            // AI 识别到的吊点数量
            val n = PayloadDetectionStore.get(f.name)?.boxes?.size ?: 0
            b.tvAi.visibility = if (n > 0) View.VISIBLE else View.GONE
            b.tvAi.text = ctx.getString(R.string.activity_media_payload_badge, n)
            
            val key = MediaUtils.key(f.name)
            val assignedType = assignments[key]
            
            // 已指派
            b.btnType.visibility = if (assignedType != null) View.VISIBLE else View.GONE
            b.btnType.text = if (assignedType != null) ctx.getString(R.string.hy_assigned_tag, assignedType) else null
            b.ivCheck.visibility = if (assignedType != null) View.VISIBLE else View.GONE
            // Each assignment-driven view is set in both branches because holders are reused;
            // skipping the else case would leave a 4-width stroke from a previous file.
            b.cvImg.strokeWidth = if (assignedType != null) 4 else 0
        }
    }

    object Diff : DiffUtil.ItemCallback<File>() {
        override fun areItemsTheSame(a: File, b: File) = a.absolutePath == b.absolutePath
        // 文件按路径识别，仅内容(大小/修改时间)变化才需要重绑
        override fun areContentsTheSame(a: File, b: File) =
            a.length() == b.length() && a.lastModified() == b.lastModified()
    }
}
