/*
 * Shows a bottom sheet that lists local images as a four-column grid of squares and lets the user
 * multi-select them, then hands the chosen URIs to onPicked. When the view is created, load runs
 * scan on the IO dispatcher; the result is stored in all, and setSource/submit filter it for the
 * current tab and push it to PickAdapter. Taps on a cell go through toggle, which updates the
 * shared selected set, then the adapter's tick marks and the confirm button label. The confirm
 * button sends the URIs in the order they were picked and closes the sheet.
 */
package com.fenlerex.plugin.ui.upload

import android.content.ContentUris
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.fenlerex.plugin.R
import com.fenlerex.plugin.data.repository.LocalPhotoStore
import com.fenlerex.plugin.databinding.DialogLocalImportBinding
import com.fenlerex.plugin.databinding.ItemLocalPickBinding
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 「从本地导入」弹窗：底部弹出 sheet ·
 * 顶部 seg 「巡检相册 / 手机相册」切换数据源 + 总数 · 4 列方图网格带选中标记 · 底部
 * 「确认添加」按钮（显示已选数量）。点击方图切换选中 · 选中后显示对号并加描边。
 */
class LocalImportDialog : BottomSheetDialogFragment() {

    private var _binding: DialogLocalImportBinding? = null
    /**
     * Only valid between onCreateView and onDestroyView; reading it outside that window throws.
     */
    private val binding get() = _binding!!

    /** 确认添加 · 回传选中的 URI */
    var onPicked: ((List<Uri>) -> Unit)? = null

    private val adapter by lazy { PickAdapter { item -> toggle(item) } }
    /**
     * LinkedHashSet keeps insertion order, so onPicked receives URIs in the order the user tapped
     * them.
     */
    private val selected = LinkedHashSet<Uri>()
    /**
     * Full scan result; submit derives the visible list from it on every tab switch, so scanning
     * happens once per view.
     */
    private var all: List<Item> = emptyList()
    private var pilotOnly: Boolean = true

    data class Item(val uri: Uri, val name: String, val dir: String, val time: Long, val size: Long)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = DialogLocalImportBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.rv.layoutManager = GridLayoutManager(requireContext(), 4)
        binding.rv.adapter = adapter
        binding.btnCancel.setOnClickListener { dismiss() }
        binding.btnConfirm.setOnClickListener {
            onPicked?.invoke(selected.toList()); dismiss()
        }
        binding.segPilot.setOnClickListener { setSource(true) }
        binding.segAll.setOnClickListener { setSource(false) }
        renderButtons()
        load()
    }

    override fun onStart() {
        super.onStart()
        val bs = (dialog as? BottomSheetDialog)?.behavior
        bs?.state = BottomSheetBehavior.STATE_EXPANDED
        // With skipCollapsed, dragging the sheet down dismisses it instead of stopping at a
        // collapsed height.
        bs?.skipCollapsed = true
        // 0.86 高度
        val lp = binding.root.layoutParams
        // For example, a 2400 px tall screen gives a 2064 px sheet.
        lp.height = (resources.displayMetrics.heightPixels * 0.86).toInt()
        binding.root.layoutParams = lp
    }

    /**
     * Drops the binding so the destroyed view hierarchy is not held by the fragment.
     */
    override fun onDestroyView() { super.onDestroyView(); _binding = null }

    private fun setSource(onlyPilot: Boolean) {
        pilotOnly = onlyPilot
        val ctx = requireContext()
        // Pairs each tab with whether it is the active one, so both are restyled in one pass:
        // active gets the highlight background, primary colour and bold.
        for ((v, active) in listOf(binding.segPilot to onlyPilot, binding.segAll to !onlyPilot)) {
            v.background = if (active) ContextCompat.getDrawable(ctx, R.drawable.bg_hy_seg_active) else null
            v.setTextColor(ContextCompat.getColor(ctx, if (active) R.color.hy_text else R.color.hy_text_secondary))
            v.setTypeface(null, if (active) android.graphics.Typeface.BOLD else android.graphics.Typeface.NORMAL)
        }
        submit()
    }

    private fun toggle(item: Item) {
        // remove returns false when the URI was absent, so one call both deselects and decides
        // whether to add.
        if (!selected.remove(item.uri)) selected.add(item.uri)
        adapter.setSelected(selected)
        renderButtons()
    }

    private fun renderButtons() {
        binding.btnConfirm.isEnabled = selected.isNotEmpty()
        binding.btnConfirm.text = if (selected.isEmpty()) getString(R.string.hy_import_confirm)
            else getString(R.string.hy_import_confirm_n, selected.size)
    }

    private fun submit() {
        // The album tab keeps items whose folder path contains "Pilot" or "DJI" in any case, e.g.
        // a dir under /sdcard/DJI passes, one under /sdcard/Download does not.
        val src = if (pilotOnly) all.filter { it.dir.contains("Pilot", true) || it.dir.contains("DJI", true) }
            else all
        adapter.submitList(src)
        binding.tvCount.text = getString(R.string.hy_total_n, src.size)
        binding.tvEmpty.visibility = if (src.isEmpty()) android.view.View.VISIBLE else android.view.View.GONE
        binding.tvEmpty.text = getString(
            if (pilotOnly) R.string.hy_import_empty_pilot else R.string.hy_import_empty_all
        )
    }

    private fun load() {
        binding.progress.visibility = android.view.View.VISIBLE
        viewLifecycleOwner.lifecycleScope.launch {
            val list = withContext(Dispatchers.IO) { scan() }
            // The view may have been torn down while scanning; touching binding then would throw.
            if (_binding == null) return@launch
            all = list
            binding.progress.visibility = android.view.View.GONE
            // Reapplies the current tab so the fresh list and counts are rendered.
            setSource(pilotOnly)
        }
    }

    /**
     * 扫描：MediaStore + 常见 DJI / Pilot 目录的文件系统 fallback · 与本地列表
     * （LocalPhotoStore.list 拿到的名单）同名的一并排除（防重复导入）。
     */
    fun scan(): List<Item> {
        // Keyed by file name, so one name appears at most once across MediaStore and the file
        // system.
        val out = LinkedHashMap<String, Item>()
        runCatching {
            val proj = arrayOf(
                MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_MODIFIED,
                MediaStore.Images.Media.SIZE,
            )
            // Newest first; only the first 500 rows are read, capping the scan to the 500 most
            // recently modified images (Android 11 and newer refuse a LIMIT in the sort clause).
            requireContext().contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, null, null,
                "${MediaStore.Images.Media.DATE_MODIFIED} DESC"
            )?.use { c ->
                val ic = c.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
                val nc = c.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
                // DATA may be missing, so getColumnIndex (not OrThrow) is used and a negative
                // index yields an empty path.
                val dc = c.getColumnIndex(MediaStore.Images.Media.DATA)
                val tc = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED)
                val sc = c.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE)
                while (c.position < 499 && c.moveToNext()) {
                    val id = c.getLong(ic)
                    val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
                    val path = (if (dc < 0) null else c.getString(dc)) ?: ""
                    val name = c.getString(nc) ?: path.substringAfterLast('/')
                    val dir = path.substringBeforeLast('/')
                    // DATE_MODIFIED is in seconds; multiplying by 1000 gives milliseconds, e.g. 12
                    // becomes 12000, matching File.lastModified below.
                    val t = c.getLong(tc) * 1000; val s = c.getLong(sc)
                    // Rows arrive newest first, so a later, older row with the same name replaces
                    // the earlier one.
                    out[name] = Item(uri, name, dir, t, s)
                }
            }
        }.onFailure { Log.w(TAG, "mediastore query failed: ${it.message}") }

        // FS fallback · 扫常见 DJI / 相册目录
        val paths = listOf(
            File("/sdcard/DJI/com.dji.industry.pilot/Pilot Album"),
            File("/sdcard/DJI"),
            File("/sdcard/DCIM"),
            File("/sdcard/Pictures"),
            File("/sdcard/Download"),
        )
        // runCatching per root means an unreadable folder is logged and skipped while the other
        // roots are still scanned.
        for (root in paths) runCatching {
            root.walkTopDown().maxDepth(3).filter {
                // Up to three levels deep, only non-empty jpg/jpeg/png files, at most 300 per
                // root; overlapping roots such as /sdcard/DJI and its Pilot Album are collapsed by
                // the name check.
                it.isFile && it.extension.lowercase() in setOf("jpg", "jpeg", "png") && it.length() > 0
            }.take(300).forEach { f ->
                if (out[f.name] == null) out[f.name] = Item(
                    Uri.fromFile(f), f.name, f.parent ?: "", f.lastModified(), f.length()
                )
            }
        }.onFailure { Log.w(TAG, "scan ${root.path}: ${it.message}") }

        // 排除 LocalPhotoStore 中已有的同名文件
        // A sheet closed during the scan has no context; its result is dropped by load anyway.
        val already = context?.let { LocalPhotoStore.list(it) }.orEmpty().map { it.name }.toSet()
        // Items whose name is already in LocalPhotoStore are dropped, then everything is ordered
        // newest first.
        return out.values.filter { it.name !in already }.sortedByDescending { it.time }
    }

    private class PickAdapter(val onClick: (Item) -> Unit) :
        ListAdapter<Item, PickAdapter.VH>(Diff) {
        private var selected: Set<Uri> = emptySet()
        /**
         * Stores a copy of the set and notifies with the "sel" payload, so cells only refresh
         * their mark instead of reloading images.
         */
        fun setSelected(s: Set<Uri>) { selected = s.toSet(); notifyItemRangeChanged(0, itemCount, "sel") }
        private val fmt = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(ItemLocalPickBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(h: VH, pos: Int) = h.bind(getItem(pos))
        /**
         * A non-empty payload means only selection changed, so mark is called; otherwise the full
         * bind runs.
         */
        override fun onBindViewHolder(h: VH, pos: Int, payloads: MutableList<Any>) {
            if (payloads.isNotEmpty()) h.mark(getItem(pos)) else super.onBindViewHolder(h, pos, payloads)
        }

        inner class VH(private val b: ItemLocalPickBinding) : RecyclerView.ViewHolder(b.root) {
            private var item: Item? = null
            /**
             * The listener is attached once and reads item, which bind updates; before the first
             * bind item is null and taps do nothing.
             */
            init { b.root.setOnClickListener { item?.let(onClick) } }
            fun bind(it: Item) {
                item = it
                b.tvName.text = it.name
                // Size is shown in whole megabytes by integer division, e.g. 3,500,000 bytes shows
                // 3 MB and anything under 1 MB shows 0 MB.
                b.tvInfo.text = "${fmt.format(Date(it.time))} · ${it.size / 1024 / 1024} MB"
                Glide.with(b.ivImg).load(it.uri).centerCrop().into(b.ivImg)
                mark(it)
            }
            fun mark(it: Item) {
                val sel = selected.contains(it.uri)
                b.ivCheck.visibility = if (sel) android.view.View.VISIBLE else android.view.View.GONE
                // Selected cells get a tick and a 4-pixel card stroke; unselected ones have
                // neither.
                b.card.strokeWidth = if (sel) 4 else 0
            }
        }

        object Diff : DiffUtil.ItemCallback<Item>() {
            /**
             * Identity is the URI; contents compare all fields through data-class equality.
             */
            override fun areItemsTheSame(a: Item, b: Item) = a.uri == b.uri
            override fun areContentsTheSame(a: Item, b: Item) = a == b
        }
    }

    companion object {
        const val FRAGMENT_TAG = "LocalImportDialog"
        fun show(fm: FragmentManager, onPicked: (List<Uri>) -> Unit) {
            // Returns early if a sheet with this tag is already attached, so repeated calls never
            // stack two dialogs; showNow attaches it before returning.
            if (fm.findFragmentByTag(FRAGMENT_TAG) != null) return
            LocalImportDialog().apply { this.onPicked = onPicked }.showNow(fm, FRAGMENT_TAG)
        }
        private const val TAG = "LocalImportDialog"
    }
}
