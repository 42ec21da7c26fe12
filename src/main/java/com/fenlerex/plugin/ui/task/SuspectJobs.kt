/*
 * Launches three concurrent coroutines in the caller's scope, so cancelling that scope stops all
 * of them; no start or finish order among them is enforced.
 */
package com.fenlerex.plugin.ui.task

import com.fenlerex.plugin.wayline.WaylineStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Starts the fragment's collectors; the last one rebuilds the list whenever the wayline version changes.
internal fun CoroutineScope.launchSuspectJobs(fragment: SuspectFragment): Unit {
  launch { fragment.collectPayloadVersion() }
  launch { fragment.collectReviewVersion() }
  launch {
    WaylineStore.version.collect {
      fragment.rebuild()
    }
  }
}
