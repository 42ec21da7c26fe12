/*
 * The kind of connection the device has, with NONE meaning no connection.
 */
package com.fenlerex.plugin.data.model

enum class NetworkState {
    WIFI,
    CELLULAR, // 包括移动数据
    NONE
}
