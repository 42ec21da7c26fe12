/*
 * Shows suspect points either as rows or as a grid of thumbnails; the mode decides the view type,
 * and changing it rebinds every item. Both holders get their label text and colours from one
 * status/grade lookup, their time text from the media file or a locally stored file, and their
 * picture from one thumbnail loader. On bind, each holder writes the point's file name into its
 * root view's tag, and on recycle it clears the tag. A camera thumbnail that arrives later is
 * shown only while the view still belongs to that file. Selection is kept as a file name, and only
 * the items for the old and new names are redrawn.
 */
package com.fenlerex.plugin.adapter

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.fenlerex.plugin.R
import com.fenlerex.plugin.data.model.ReviewStatus
import com.fenlerex.plugin.data.model.SuspectGrade
import com.fenlerex.plugin.data.model.SuspectPoint
import com.fenlerex.plugin.data.repository.LocalPhotoStore
import com.fenlerex.plugin.databinding.ItemMediaBinding
import com.fenlerex.plugin.databinding.ItemSuspectBinding
import com.fenlerex.plugin.utils.MediaUtils
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

/**
 * 可疑目标清单，支持行 / 网格缩略图两种显示。
 *
 * 绑定时在主线程调用 LocalPhotoStore.find 查找本地落盘文件。
 */
class SuspectAdapter(
    private val onOpen: (SuspectPoint) -> Unit,
) : ListAdapter<SuspectPoint, RecyclerView.ViewHolder>(Diff) {

    /**
     * Changing the mode changes the view type of every position, so the whole list must be
     * rebound. Setting the value it already has does nothing.
     */
    var grid: Boolean = false
        set(v) { if (field == v) return; field = v; notifyDataSetChanged() }

    /**
     * The highlighted point's file name, or null when nothing is selected. Each bind compares
     * against it by name.
     */
    private var selectedName: String? = null

    /**
     * Passing null clears the highlight. Every position whose file name matches the previous or
     * the new selection is refreshed, including repeated names.
     */
    fun select(fileName: String?) {
        val old = selectedName
        selectedName = fileName
        currentList.forEachIndexed { i, p ->
            if (p.fileName == old || p.fileName == fileName) notifyItemChanged(i)
        }
    }

    /**
     * The first match wins; returns -1 when no point has that file name.
     */
    fun indexOf(fileName: String): Int = currentList.indexOfFirst { it.fileName == fileName }

    /**
     * All positions share one type at any time, decided only by the current mode.
     */
    override fun getItemViewType(position: Int): Int = if (grid) TYPE_GRID else TYPE_ROW

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inf = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_GRID -> GridVH(ItemMediaBinding.inflate(inf, parent, false))
            else -> RowVH(ItemSuspectBinding.inflate(inf, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position)
        when (holder) {
            is RowVH -> holder.bind(item, position)
            is GridVH -> holder.bind(item, position)
        }
    }

    /**
     * Clearing the tag here stops a late camera thumbnail from landing on a reused view. The Glide
     * clear drops any pending load into the image.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        when (holder) {
            is RowVH -> holder.clear()
            is GridVH -> holder.clear()
        }
    }

    /* ---------------------- Helpers ---------------------- */

    /** 状态 / 等级对应的标签文字、文字色与背景色。 */
    private fun styleOf(p: SuspectPoint): Triple<Int, Int, Int> {
        // Review status takes precedence, and only a pending point falls through to its detection
        // grade. For example, a confirmed high-grade point shows the confirmed label and colours.
        return when (p.review.status) {
            ReviewStatus.CONFIRMED ->
                Triple(R.string.hy_legend_confirmed, R.color.hy_grade_confirmed, R.color.hy_grade_confirmed_bg)
            ReviewStatus.CANCELLED ->
                Triple(R.string.hy_legend_cancelled, R.color.hy_grade_cancelled, R.color.hy_grade_cancelled_bg)
            ReviewStatus.REVIEW ->
                Triple(R.string.hy_legend_review, R.color.hy_grade_review, R.color.hy_grade_review_bg)
            ReviewStatus.PENDING -> when (p.grade) {
                SuspectGrade.HIGH -> Triple(R.string.hy_grade_high, R.color.hy_grade_high, R.color.hy_grade_high_bg)
                SuspectGrade.MEDIUM -> Triple(R.string.hy_grade_medium, R.color.hy_grade_medium, R.color.hy_grade_medium_bg)
                SuspectGrade.LOW -> Triple(R.string.hy_grade_low, R.color.hy_grade_low, R.color.hy_grade_low_bg)
            }
        }
    }

    /** 时间文本：优先取 MediaFile 的日期，其次取本地落盘文件的日期，都没有则显示“—”。 */
    private fun timeOf(ctx: Context, p: SuspectPoint): String {
        // A null media-file date falls through to the local file rather than straight to the dash.
        p.mediaFile?.let { f -> MediaUtils.dateText(f)?.let { return it } }
        return LocalPhotoStore.find(ctx, p.fileName)?.let { LocalPhotoStore.dateText(it) } ?: "—"
    }

    /** 缩略图。无 MediaFile 时加载本地落盘文件；有则优先用已有缩略图，没有再向相机拉取，
     *  回调时做绑定校验以丢弃过期结果。 */
    private fun loadThumbnail(p: SuspectPoint, root: View, target: ImageView) {
        val f = p.mediaFile
        // The image is blanked first so a reused view does not keep showing the previous item's
        // picture while the new one loads.
        target.setImageDrawable(null)
        // With neither a media file nor a local file, the image simply stays empty.
        if (f == null) {
            LocalPhotoStore.find(root.context, p.fileName)?.let {
                Glide.with(target.context).load(it).centerCrop().into(target)
            }
            return
        }
        // An attached thumbnail is used directly and ends the method, so the camera is asked only
        // when none is attached.
        f.thumbNail?.let { Glide.with(target.context).load(it).centerCrop().into(target); return }
        // The name is captured now and compared with the root tag when the callback arrives; bind
        // sets that tag before calling here.
        val key = p.fileName
        // runCatching discards any exception thrown while starting the pull, which leaves the
        // image blank.
        runCatching {
            f.pullThumbnailFromCamera(object : CommonCallbacks.CompletionCallbackWithParam<Bitmap> {
                override fun onSuccess(bitmap: Bitmap?) {
                    // View work is posted to the Android main thread, and the tag is checked
                    // there.
                    AndroidSchedulers.mainThread().scheduleDirect {
                        // 绑定校验：回调回来时目标 holder 可能已被复用给别的文件
                        if (root.tag == key) bitmap?.let { Glide.with(target.context).load(it).centerCrop().into(target) }
                    }
                }
                override fun onFailure(e: IDJIError) { /* 静默忽略 */ }
            })
        }
    }

    /**
     * A reviewed location uses six decimals, so 30.1234567 and 120.5 give "30.123457, 120.500000",
     * with a suffix when a target point is set. While a photo source exists but no location does,
     * a loading placeholder is shown; otherwise a not-loaded message.
     */
    private fun locOf(ctx: Context, p: SuspectPoint): String = when {
        p.review.hasLocation -> "%.6f, %.6f".format(p.review.pointLat, p.review.pointLon) +
            if (p.review.hasTarget) " · 目标点" else ""
        p.mediaFile != null || LocalPhotoStore.find(ctx, p.fileName) != null -> "读取位置中…"
        else -> "照片未加载（媒体库/本地导入）"
    }

    /* ---------------------- ViewHolders ---------------------- */

    inner class RowVH(private val b: ItemSuspectBinding) : RecyclerView.ViewHolder(b.root) {
        private var item: SuspectPoint? = null
        /**
         * The listener is set once and reads whatever item was bound last. After clear it does
         * nothing.
         */
        init { b.card.setOnClickListener { item?.let(onOpen) } }
        fun clear() {
            Glide.with(b.ivThumb.context).clear(b.ivThumb)
            b.root.tag = null; item = null
        }
        fun bind(p: SuspectPoint, position: Int) {
            item = p
            val ctx = b.root.context
            b.root.tag = p.fileName
            // The index is one-based and zero-padded to two digits: position 0 shows "01" and
            // position 11 shows "12".
            b.tvIndex.text = "%02d".format(position + 1)
            b.tvName.text = p.fileName
            b.tvTime.text = timeOf(ctx, p)
            b.tvLoc.text = locOf(ctx, p)
            // Confidence is treated as a fraction and truncated, so 0.876 shows "87%".
            b.tvPct.text = "${(p.maxConfidence * 100).toInt()}%"

            val (textRes, colorRes, bgRes) = styleOf(p)
            // Dispatched points get the dispatched mark appended after a separator.
            b.tvGrade.text = ctx.getString(textRes) + if (p.review.dispatched) " · ${ctx.getString(R.string.hy_dispatched_mark)}" else ""
            val color = ContextCompat.getColor(ctx, colorRes)
            b.tvGrade.setTextColor(color)
            // 标签背景可不同色调，按色值覆盖背景色属性即可
            b.tvGrade.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(ctx, bgRes))
            b.tvPct.setTextColor(color)

            // Both backgrounds are set explicitly because reused holders keep the previous item's
            // state.
            b.card.setBackgroundResource(
                if (p.fileName == selectedName) R.drawable.bg_hy_card_selected
                else R.drawable.bg_hy_card_plain
            )
            loadThumbnail(p, b.root, b.ivThumb)
        }
    }

    inner class GridVH(private val b: ItemMediaBinding) : RecyclerView.ViewHolder(b.root) {
        private var item: SuspectPoint? = null
        init { b.cvImg.setOnClickListener { item?.let(onOpen) } }
        fun clear() {
            Glide.with(b.ivImg.context).clear(b.ivImg)
            b.root.tag = null; item = null
        }
        fun bind(p: SuspectPoint, position: Int) {
            item = p
            val ctx = b.root.context
            b.root.tag = p.fileName
            // Index and name are combined: position 2 with "a.jpg" gives "03  a.jpg".
            b.tvName.text = "%02d  %s".format(position + 1, p.fileName)
            b.tvTime.text = timeOf(ctx, p)
            // This is reset on every bind because the holder is reused.
            b.tvMark.text = ""

            val (textRes, colorRes, bgRes) = styleOf(p)
            val color = ContextCompat.getColor(ctx, colorRes)
            b.btnType.visibility = View.VISIBLE
            b.btnType.setText(textRes)
            b.btnType.backgroundTintList = ColorStateList.valueOf(color)

            b.tvAi.visibility = View.VISIBLE
            b.tvAi.text = "${(p.maxConfidence * 100).toInt()}%"
            b.tvAi.backgroundTintList = ColorStateList.valueOf(color)

            // 网格"已推送"标记（tv_uploaded）。
            b.ivCheck.visibility = View.GONE
            // Visibility is set both ways so a reused holder does not keep the previous item's
            // mark.
            b.tvUploaded.visibility = if (p.review.dispatched) View.VISIBLE else View.GONE
            b.tvUploaded.setText(R.string.hy_dispatched_mark)
            // 选中态：卡加描边
            b.cvImg.strokeWidth = if (p.fileName == selectedName) 4 else 0
            loadThumbnail(p, b.root, b.ivImg)
        }
    }

    /**
     * Items are matched by file name. Contents count as unchanged when review and detection are
     * equal and a media file is attached on both or neither. Replacing one attached media file
     * with another therefore causes no rebind.
     */
    object Diff : DiffUtil.ItemCallback<SuspectPoint>() {
        override fun areItemsTheSame(a: SuspectPoint, b: SuspectPoint) = a.fileName == b.fileName
        override fun areContentsTheSame(a: SuspectPoint, b: SuspectPoint) =
            a.review == b.review && a.detection == b.detection &&
                // MediaFile 附着与否变化时也需刷新
                (a.mediaFile == null) == (b.mediaFile == null)
    }

    /**
     * View-type values returned by getItemViewType and switched on in onCreateViewHolder.
     */
    private companion object {
        const val TYPE_ROW = 0
        const val TYPE_GRID = 1
    }
}
