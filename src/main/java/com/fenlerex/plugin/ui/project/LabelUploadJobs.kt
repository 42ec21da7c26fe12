/*
 * Hands the shared upload queue's job flow to a collector bound to one activity.
 */
package com.fenlerex.plugin.ui.project

import com.fenlerex.plugin.upload.UploadQueue

/** Keeps the upload button text in sync with the upload queue; never returns. */
suspend fun collectUploadJobs(activity: LabelActivity) {
    UploadQueue.jobs.collect(UploadJobsCollector(activity))
}
