/*
 * Yields the activity's ViewModel store when invoked, deferring access until a caller needs it.
 */
package com.fenlerex.plugin.ui.project

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProducer(
    private val activity: ComponentActivity
) : () -> ViewModelStore {

    override fun invoke(): ViewModelStore = activity.viewModelStore
}
