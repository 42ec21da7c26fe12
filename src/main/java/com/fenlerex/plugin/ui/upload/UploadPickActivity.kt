/*
 * Lets the user fill the near, medium and far photo slots of one upload, then hands the filled
 * slots to UploadPickViewModel. Project id, task id and task name come from the launching intent,
 * and a missing one closes the screen at once. A slot's replace control (or its empty hint) asks
 * for a source, the aircraft's media list as the media manager holds it or the photos imported
 * into LocalPhotoStore, then lists their names; the chosen file is shown with its thumbnail.
 * Submit needs the near slot. The view model's result message is shown as a toast and consumed.
 */
package com.fenlerex.plugin.ui.upload

import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import androidx.activity.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.bumptech.glide.Glide
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.fenlerex.plugin.R
import com.fenlerex.plugin.data.repository.LocalPhotoStore
import com.fenlerex.plugin.databinding.ActivityUploadPickBinding
import com.fenlerex.plugin.databinding.ViewUploadSlotBinding
import com.fenlerex.plugin.main.PluginApplication
import com.fenlerex.plugin.ui.base.BaseActivity
import com.fenlerex.plugin.utils.ToastUtils
import dji.v5.common.callback.CommonCallbacks
import dji.v5.common.error.IDJIError
import dji.v5.manager.datacenter.MediaDataCenter
import dji.v5.manager.datacenter.media.MediaFile
import kotlinx.coroutines.launch

/**
 * 上传选片：近景（必选）/ 中景 / 远景 三个槽位，照片来自飞机媒体库或本地导入。
 */
class UploadPickActivity : BaseActivity<ActivityUploadPickBinding>() {

    /**
     * -1 or a null name means the extra was absent; initView finishes the activity when it sees it.
     */
    private val projectId: Int by lazy { intent.getIntExtra("extra_project_id", -1) }
    private val flyTaskId: Int by lazy { intent.getIntExtra("extra_task_id", -1) }
    private val taskName: String? by lazy { intent.getStringExtra("extra_task_name") }

    private val viewModel: UploadPickViewModel by viewModels {
        viewModelFactory {
            initializer { UploadPickViewModel((application as PluginApplication).projectRepository) }
        }
    }

    /** 各槽位已选的照片，下标 0/1/2 = 近景/中景/远景，与 [slots] 一致。 */
    private val picked = arrayOfNulls<UploadPickViewModel.Item>(3)
    private val slots: List<ViewUploadSlotBinding> by lazy {
        listOf(binding.slotNear, binding.slotMedium, binding.slotFar)
    }

    override fun inflateBinding(inflater: LayoutInflater): ActivityUploadPickBinding {
        return ActivityUploadPickBinding.inflate(inflater)
    }

    override fun initView() {
        if (projectId == -1 || flyTaskId == -1 || taskName == null) {
            ToastUtils.showToast(getString(R.string.upload_pick_bad_args))
            finish()
            return
        }
        binding.tvTitle.text = taskName
        binding.btnBack.setOnClickListener { finish() }
        val names = listOf(R.string.upload_pick_near, R.string.upload_pick_medium, R.string.upload_pick_far)
        slots.forEachIndexed { i, slot ->
            slot.tvSlot.setText(names[i])
            slot.tvReq.setText(if (i == 0) R.string.upload_pick_required else R.string.upload_pick_optional)
            slot.btnReplace.setOnClickListener { chooseSource(i) }
            slot.emptyHint.setOnClickListener { chooseSource(i) }
            render(i)
        }
        binding.btnSubmit.setOnClickListener { submit() }
    }

    override fun initData() {
        lifecycleScope.launch {
            // Each message is shown once, then cleared so a restart does not show it again.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.message.collect { msg ->
                    if (msg != null) {
                        ToastUtils.showToast(msg)
                        viewModel.consume()
                    }
                }
            }
        }
    }

    private fun chooseSource(slot: Int) {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.upload_pick_source)
            .setItems(
                arrayOf(getString(R.string.upload_pick_src_aircraft), getString(R.string.upload_pick_src_local))
            ) { _, which -> if (which == 0) chooseMedia(slot) else chooseLocal(slot) }
            .show()
    }

    private fun chooseMedia(slot: Int) {
        // The media manager's current list, as MediaUtils.live reads it: the photos the media tab
        // has pulled from the camera so far.
        val files = runCatching { MediaDataCenter.getInstance().mediaManager.mediaFileListData?.data }
            .getOrNull().orEmpty()
        if (files.isEmpty()) {
            ToastUtils.showToast(getString(R.string.upload_pick_aircraft_empty))
            return
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.upload_pick_src_aircraft)
            .setItems(files.map { it.fileName }.toTypedArray()) { _, which ->
                picked[slot] = UploadPickViewModel.Item(files[which].fileName, files[which], null)
                render(slot)
            }
            .show()
    }

    private fun chooseLocal(slot: Int) {
        val files = LocalPhotoStore.list(this)
        if (files.isEmpty()) {
            ToastUtils.showToast(getString(R.string.upload_pick_local_empty))
            return
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.upload_pick_src_local)
            .setItems(files.map { it.name }.toTypedArray()) { _, which ->
                picked[slot] = UploadPickViewModel.Item(files[which].name, null, files[which])
                render(slot)
            }
            .show()
    }

    private fun render(slot: Int) {
        val b = slots[slot]
        val item = picked[slot]
        b.emptyHint.visibility = if (item == null) View.VISIBLE else View.GONE
        // The replace control sits in the file row, so an empty slot is picked through its hint.
        b.rowFile.visibility = if (item == null) View.GONE else View.VISIBLE
        b.tvCurrent.visibility = b.rowFile.visibility
        b.tvFile.text = item?.name
        when {
            item?.file != null -> Glide.with(this).load(item.file).centerCrop().into(b.ivThumb)
            item?.media != null -> loadThumb(slot, item, item.media)
            else -> b.ivThumb.setImageResource(R.color.placeholder_gray)
        }
    }

    private fun loadThumb(slot: Int, item: UploadPickViewModel.Item, media: MediaFile) {
        val iv = slots[slot].ivThumb
        media.thumbNail?.let { Glide.with(this).load(it).centerCrop().into(iv); return }
        iv.setImageResource(R.color.placeholder_gray)
        media.pullThumbnailFromCamera(object : CommonCallbacks.CompletionCallbackWithParam<Bitmap> {
            override fun onSuccess(bmp: Bitmap?) {
                // Dropped when the screen is gone or the slot has been given another file since.
                runOnUiThread {
                    if (!isDestroyed && picked[slot] === item && bmp != null) {
                        Glide.with(this@UploadPickActivity).load(bmp).centerCrop().into(iv)
                    }
                }
            }

            override fun onFailure(error: IDJIError) {}
        })
    }

    private fun submit() {
        if (picked[0] == null) {
            ToastUtils.showToast(getString(R.string.upload_pick_need_near))
            return
        }
        // Order near, medium, far: the first item names the upload job.
        viewModel.enqueue(this, projectId, flyTaskId, picked.filterNotNull())
    }
}
