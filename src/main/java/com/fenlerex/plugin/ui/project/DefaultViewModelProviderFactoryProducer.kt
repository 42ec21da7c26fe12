/*
 * Supplies an activity's default ViewModel factory lazily, reading it only when the producer is
 * invoked.
 */
package com.fenlerex.plugin.ui.project

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class DefaultViewModelProviderFactoryProducer(
    private val activity: ComponentActivity
) : () -> ViewModelProvider.Factory {

    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
