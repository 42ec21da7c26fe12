/*
 * Shows the upload jobs from UploadQueue in a bottom sheet. It collects the queue's jobs flow only
 * while the view is at least STARTED, and on every emission it redraws the list, the empty hint
 * and the status counts. The view binding exists only from onCreateView to onDestroyView. onStart
 * expands the sheet and sizes it after the view exists. The companion show() adds the dialog under
 * a fixed tag.
 */
package com.fenlerex.plugin.ui.upload

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.fenlerex.plugin.adapter.UploadJobAdapter
import com.fenlerex.plugin.databinding.FragmentUploadListBinding
import com.fenlerex.plugin.upload.UploadQueue
import com.fenlerex.plugin.upload.UploadStatus
import kotlinx.coroutines.launch

/**
 * 上传队列面板：列出上传任务，并汇总上传中、已完成与失败的数量。
 */
class UploadListDialog : BottomSheetDialogFragment() {

    private var _binding: FragmentUploadListBinding? = null
    /**
     * This non-null accessor works only between onCreateView and onDestroyView; outside that
     * window it throws.
     */
    private val binding get() = _binding!!
    private val adapter = UploadJobAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentUploadListBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.rvJobs.adapter = adapter
        // The button only asks UploadQueue to clear. The list changes through the next jobs
        // emission, not through this listener.
        binding.btnClear.setOnClickListener { UploadQueue.clearFinished() }

        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops when the view drops below STARTED and restarts when it returns, so
            // the binding is never touched after the view is gone.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                UploadQueue.jobs.collect { list ->
                    adapter.submitList(list)
                    binding.tvEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
                    // PENDING and UPLOADING both count as active. For example, statuses PENDING,
                    // UPLOADING, DONE, FAILED, FAILED give active 2, done 1 and failed 2.
                    val active = list.count { it.status == UploadStatus.UPLOADING || it.status == UploadStatus.PENDING }
                    val done = list.count { it.status == UploadStatus.DONE }
                    val failed = list.count { it.status == UploadStatus.FAILED }
                    binding.tvSummary.text = "上传中 $active · 已完成 $done · 失败 $failed"
                }
            }
        }
    }

    // 弹出即全展开，面板高度占屏幕的 80%。
    override fun onStart() {
        super.onStart()
        (dialog as? BottomSheetDialog)?.behavior?.apply {
            state = BottomSheetBehavior.STATE_EXPANDED
            skipCollapsed = true
        }
        // For example, a 2400 px tall screen gives a 1920 px panel.
        val height = (resources.displayMetrics.heightPixels * 0.8).toInt()
        val params = binding.root.layoutParams
        params.height = height
        // The params are assigned back so the new height takes effect.
        binding.root.layoutParams = params
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The binding is dropped here because the fragment can outlive its view.
        _binding = null
    }

    companion object {
        const val TAG = "UploadListDialog"

        fun show(fm: FragmentManager) {
            // A dialog is created only when none is registered under TAG, so repeated calls do not
            // stack copies; showNow registers it before returning.
            if (fm.findFragmentByTag(TAG) == null) {
                UploadListDialog().showNow(fm, TAG)
            }
        }
    }
}
