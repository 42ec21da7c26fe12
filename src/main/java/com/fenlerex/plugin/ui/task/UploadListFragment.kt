/*
 * Shows the upload queue's jobs with a status summary and a button that clears finished jobs. The
 * binding exists only between onCreateView and onDestroyView. The job flow is collected only while
 * the view is at least STARTED, so collection stops before the binding is cleared.
 */
package com.fenlerex.plugin.ui.task

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.fenlerex.plugin.adapter.UploadJobAdapter
import com.fenlerex.plugin.databinding.FragmentUploadListBinding
import com.fenlerex.plugin.upload.UploadQueue
import com.fenlerex.plugin.upload.UploadStatus
import kotlinx.coroutines.launch

class UploadListFragment : Fragment() {
  /**
   * Set in onCreateView and nulled in onDestroyView, so the fragment keeps no reference to a
   * destroyed view tree.
   */
  private var _binding: FragmentUploadListBinding? = null

  /**
   * Throws if read outside that window.
   */
  private val binding: FragmentUploadListBinding
    get() = _binding!!

  private val adapter: UploadJobAdapter = UploadJobAdapter()

  public override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?,
  ): View {
    _binding = FragmentUploadListBinding.inflate(inflater, container, false)
    return binding.getRoot()
  }

  public override fun onViewCreated(view: View, savedInstanceState: Bundle?): Unit {
    super.onViewCreated(view, savedInstanceState)
    binding.rvJobs.setAdapter(adapter)
    binding.btnClear.setOnClickListener {
      UploadQueue.clearFinished()
    }
    viewLifecycleOwner.lifecycleScope.launch {
      repeatOnLifecycle(Lifecycle.State.STARTED) {
        UploadQueue.jobs.collect {
          adapter.submitList(it)
          // The empty label appears only when the list has no jobs at all.
          binding.tvEmpty.setVisibility(if (it.isEmpty()) View.VISIBLE else View.GONE)
          // Pending and uploading both count as in flight; a job with any other status lands in
          // none of the three counts.
          val inFlight: Int = it.count { job -> (job.status == UploadStatus.UPLOADING || job.status == UploadStatus.PENDING) }
          val done: Int = it.count { job -> job.status == UploadStatus.DONE }
          val failed: Int = it.count { job -> job.status == UploadStatus.FAILED }
          // With 2 in flight, 5 done and 1 failed, this reads 上传中 2 · 已完成 5 · 失败 1.
          binding.tvSummary.setText(((((("上传中 " + inFlight) + " · 已完成 ") + done) + " · 失败 ") + failed))
        }
      }
    }
  }

  public override fun onDestroyView(): Unit {
    super.onDestroyView()
    _binding = null
  }
}
