/*
 * Builds a host DialogConfig. The title can be given as a string resource id, resolved in the
 * host's language when set; every setter returns the builder.
 */
package dji.v5.ux.remoteview

import dji.open.pilot.base.manager.ui.config.DialogConfig
import dji.open.pilot.base.manager.ui.config.DialogElementConfig
import dji.open.pilot.base.ui.IDialogMessageListener
import dji.open.pilot.base.ui.IOpenViewOnClickListener
import dji.v5.ux.util.RemoteLangUtils

class RemoteDialogConfigBuilder {

    private val builder = DialogConfig.Builder()

    fun setTitleByResId(resId: Int): RemoteDialogConfigBuilder {
        builder.setTitle(RemoteLangUtils.getString(resId))
        return this
    }

    fun setMessage(message: String): RemoteDialogConfigBuilder {
        builder.setMessage(message)
        return this
    }

    fun setElementConfigs(elementConfigs: List<DialogElementConfig>): RemoteDialogConfigBuilder {
        builder.setElementConfigs(elementConfigs)
        return this
    }

    fun setOnMessage(listener: IDialogMessageListener): RemoteDialogConfigBuilder {
        builder.setOnMessageListener(listener)
        return this
    }

    fun setOnDismiss(listener: IOpenViewOnClickListener): RemoteDialogConfigBuilder {
        builder.setOnDismissListener(listener)
        return this
    }

    fun build(): DialogConfig = builder.build()
}
