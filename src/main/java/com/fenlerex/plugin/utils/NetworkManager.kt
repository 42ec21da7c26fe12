/*
 * Keeps one process-wide instance that reports whether the active network is Wi-Fi, cellular or
 * none, and publishes that as LiveData. init must run before getInstance. Building the instance
 * registers a callback for internet-capable networks. Every callback event reads the active
 * network again instead of using the network passed in. Values are posted, so observers get them
 * on the main thread, and quick changes may merge into the latest one.
 */
package com.fenlerex.plugin.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.fenlerex.plugin.data.model.NetworkState

class NetworkManager private constructor(context: Context) {

    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private val _networkState = MutableLiveData<NetworkState>()
    val networkState: LiveData<NetworkState> get() = _networkState

    companion object {
        @Volatile
        private var instance: NetworkManager? = null

        /**
         * 初始化网络管理器
         *
         * @param context 应用上下文
         */
        fun init(context: Context) {
            if (instance == null) {
                synchronized(NetworkManager::class.java) {
                    if (instance == null) {
                        // The application context stops the long-lived instance from holding an
                        // Activity.
                        instance = NetworkManager(context.applicationContext)
                    }
                }
            }
        }

        /**
         * 获取网络管理器实例
         *
         * @return 初始化的 NetworkManager 实例
         * @throws RuntimeException 如果未先调用 init() 方法
         */
        fun getInstance(): NetworkManager {
            return instance ?: throw RuntimeException("请先在 Application 中调用 init()")
        }
    }

    init {
        initNetworkCallback()
    }

    private fun initNetworkCallback() {
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        connectivityManager.registerNetworkCallback(
            request,
            object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    updateState()
                }

                override fun onLost(network: Network) {
                    updateState()
                }

                override fun onCapabilitiesChanged(
                    network: Network,
                    networkCapabilities: NetworkCapabilities
                ) {
                    updateState()
                }
            }
        )

        // Sets a state at once, so observers get a value even if no callback ever fires.
        updateState() // 初始化状态
    }

    private fun updateState() {
        val activeNetwork = connectivityManager.activeNetwork
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)

        when {
            // No active network, or no capabilities for it, gives NONE. Wi-Fi is tested first, so
            // a network with both Wi-Fi and cellular transports counts as WIFI. Other transports,
            // such as Ethernet, also give NONE.
            capabilities == null -> _networkState.postValue(NetworkState.NONE)

            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> _networkState.postValue(
                NetworkState.WIFI
            )

            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> _networkState.postValue(
                NetworkState.CELLULAR
            )

            else -> _networkState.postValue(NetworkState.NONE)
        }
    }
}
