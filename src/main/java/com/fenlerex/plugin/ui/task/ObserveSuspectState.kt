/*
 * Launches three collectors in the given scope, so they stop when it is cancelled. Two trigger
 * rebuild() on media changes; the third reacts to PipelineObject.initStatus by asking whether to
 * clear PayloadDetectionStore. Both dialog buttons reset initStatus to false, so one request
 * produces at most one prompt.
 */
package com.fenlerex.plugin.ui.task

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.fenlerex.plugin.R
import com.fenlerex.plugin.data.repository.PayloadDetectionStore
import com.fenlerex.plugin.media.MediaIndexResolver
import com.fenlerex.plugin.mop.PipelineObject
import com.fenlerex.plugin.utils.ToastUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Starts the state observers that rebuild suspect points or ask to clear the cached ones */
internal fun SuspectFragment.observeSuspectState(scope: CoroutineScope) {
    // Each emitted media index version triggers a rebuild; the emitted value itself is ignored.
    scope.launch { MediaIndexResolver.version.collect { rebuild() } }
    // Rebuild whenever media becomes enabled
    scope.launch { host.mediaViewModel.enabled.collect { if (it) rebuild() } }
    // On a re-initialization request, offer to clear the cached AI suspect points
    scope.launch {
        // The dialog opens only when the flag is true and the store is non-empty; otherwise the
        // flag is left unchanged.
        PipelineObject.initStatus.collect { initNow ->
            if (initNow && PayloadDetectionStore.size() > 0) {
                // requireContext() throws if the fragment is detached when the flag arrives.
                MaterialAlertDialogBuilder(requireContext())
                    .setTitle("提示")
                    .setMessage("是否清空所有 AI 疑似点位缓存吗？清空后将无法恢复。")
                    .setNegativeButton(R.string.cancel) { _, _ ->
                        PipelineObject.updateInitStatus(false)
                    }
                    .setPositiveButton(R.string.ok) { _, _ ->
                        PayloadDetectionStore.clear(PipelineObject.syncStartTimestamp)
                        ToastUtils.showToast("已清空疑似点位列表")
                        PipelineObject.updateInitStatus(false)
                    }
                    .show()
            }
        }
    }
}
