/*
 * Starts the DJI Mobile SDK in remote-pilot mode with this plugin's title, icon and version, and
 * turns SDK callbacks into LiveData and side effects. In initSDK, init reports progress,
 * INITIALIZE_COMPLETE triggers registerApp, and the register result is posted to isRegistered,
 * while server state changes are posted to serverState. RcInfo and AircraftInfo are started on
 * server connect, on register success and on product connect, so they can be started more than
 * once. A network listener calls registerApp again whenever the network comes back while the SDK
 * is still unregistered.
 */
package com.fenlerex.plugin.main

import android.content.Context
import android.util.Log

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.fenlerex.plugin.aircraft.AircraftInfo
import com.fenlerex.plugin.aircraft.RcInfo
import com.fenlerex.plugin.remoteviewpage.WorkflowView

import dji.open.pilot.base.manager.APPVersion
import dji.open.pilot.base.manager.PluginAPPConfig
import dji.open.pilot.base.ui.NavigateAction
import dji.open.pilot.base.ui.model.ViewPageType
import dji.open.pilot.client.manager.ServerState
import dji.v5.common.error.IDJIError
import dji.v5.common.register.DJISDKInitEvent
import dji.v5.common.register.InitSettings
import dji.v5.common.register.SDKLinKMode
import dji.v5.manager.SDKManager
import dji.v5.manager.interfaces.SDKManagerCallback
import dji.v5.network.DJINetworkManager
import dji.v5.ux.util.RemoteLangUtils

class MainViewModel : ViewModel() {

    /**
     * Written only with postValue from SDK callbacks, so observers get the update on the main
     * thread no matter which thread the SDK calls from.
     */
    val serverState = MutableLiveData<ServerState>()
    val isRegistered = MutableLiveData(false)

    private val TAG = "MainViewModel"

    companion object {
        val activityPageType = ViewPageType.ACTIVITY
        const val ACTIVITY_ACTIVITY_BUTTON_BC = 939546111
        const val PLUGIN_ICON = "icon_huiyan_r.png"
    }

    fun initSDK(context: Context) {
        val pluginConfig = PluginAPPConfig().apply {
            title = "慧眼识株"
            description = "示例科技禁种铲毒巡检插件"
            iconResFileName = PLUGIN_ICON
            pluginAppVersion = APPVersion("1.2.3.0")
            // The class name is read once, here. initSDK runs from Application.onCreate before any
            // Activity resumes, so this is the initial MainActivity name, and later changes to
            // currentActivityClassName do not reach the config.
            homePageOnClickAction = NavigateAction(NavigateAction.Value.SELF_DEFINE, PluginApplication.currentActivityClassName)
        }

        val initSettings = InitSettings(SDKLinKMode.REMOTE_PILOT).apply {
            this.pluginAppConfig = pluginConfig
        }

        SDKManager.getInstance().init(context, initSettings, object : SDKManagerCallback {
            override fun onInitProcess(event: DJISDKInitEvent, totalProcess: Int) {
                Log.i(TAG, "onInitProcess: $event $totalProcess")
                // Other init events are only logged; registration waits for INITIALIZE_COMPLETE.
                if (event == DJISDKInitEvent.INITIALIZE_COMPLETE) {
                    SDKManager.getInstance().registerApp()
                }
            }

            override fun onRemoteServerStateUpdated(state: ServerState) {
                serverState.postValue(state)
                Log.i(TAG, "ServerState changed: $state")
                // Only CONNECTED starts the language utils, the info readers and the float-box
                // workflow view; every other state is only posted and logged.
                if (state == ServerState.CONNECTED) {
                    RemoteLangUtils.init(context.applicationContext)
                    RcInfo.start()
                    AircraftInfo.start()
                    addFloatBoxButton()
                }
            }

            override fun onRemoteServerCompatibleError(error: IDJIError) {
                Log.e(TAG, "Version compatible error: $error")
            }

            override fun onRegisterSuccess() {
                Log.i(TAG, "onRegisterSuccess")
                isRegistered.postValue(true)
                RcInfo.start()
                AircraftInfo.start()
            }

            override fun onRegisterFailure(error: IDJIError) {
                Log.e(TAG, "onRegisterFailure: $error")
                isRegistered.postValue(false)
            }

            override fun onProductDisconnect(productId: Int) {
                Log.i(TAG, "onProductDisconnect: $productId")
            }

            override fun onProductConnect(productId: Int) {
                Log.i(TAG, "onProductConnect: $productId")
                RcInfo.start()
                AircraftInfo.start()
            }

            override fun onProductChanged(productId: Int) {
                Log.i(TAG, "onProductChanged: $productId")
            }

            @Deprecated("Deprecated in SDKManagerCallback")
            override fun onDatabaseDownloadProgress(current: Long, total: Long) {}
        })

        DJINetworkManager.getInstance().addNetworkStatusListener { isAvailable ->
            if (isAvailable && !SDKManager.getInstance().isRegistered) {
                SDKManager.getInstance().registerApp()
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        SDKManager.getInstance().destroy()
    }

    private fun addFloatBoxButton() {
        WorkflowView.mainWorkFlowView()
    }

}
