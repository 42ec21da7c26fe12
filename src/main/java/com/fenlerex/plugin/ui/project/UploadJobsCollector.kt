/*
 * Turns each emitted job list into the upload-tasks button label, plain when empty and counted
 * otherwise.
 */
package com.fenlerex.plugin.ui.project

import com.fenlerex.plugin.R
import com.fenlerex.plugin.upload.UploadJob
import kotlinx.coroutines.flow.FlowCollector

class UploadJobsCollector(private val activity: LabelActivity) : FlowCollector<List<UploadJob>> {
    override suspend fun emit(value: List<UploadJob>) {
        activity.binding.btnUploadTasks.text = if (value.isEmpty()) {
            activity.getString(R.string.hy_upload_tasks)
        } else {
            // The list size fills the format string, so three jobs pass 3.
            activity.getString(R.string.hy_upload_tasks_n, value.size)
        }
    }
}
