/*
 * Suspends while collecting, so it needs its own coroutine; cancelling that coroutine stops the
 * rebuilds.
 */
package com.fenlerex.plugin.ui.task

import com.fenlerex.plugin.data.repository.PayloadDetectionStore

/** Rebuild suspect points when payload detection data changes */
internal suspend fun SuspectFragment.collectPayloadVersion() {
    PayloadDetectionStore.version.collect { rebuild() }
}
