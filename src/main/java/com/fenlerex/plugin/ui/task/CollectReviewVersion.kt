/*
 * Suspends while collecting, so it needs its own coroutine to run in.
 */
package com.fenlerex.plugin.ui.task

import com.fenlerex.plugin.data.repository.ReviewStore

/** Rebuild suspect points when review data changes; the points are marked as not synced first */
internal suspend fun SuspectFragment.collectReviewVersion() {
    ReviewStore.version.collect {
        // The flag is reset before rebuild(), so the rebuild already sees pointsSynced as false.
        pointsSynced = false
        rebuild()
    }
}
