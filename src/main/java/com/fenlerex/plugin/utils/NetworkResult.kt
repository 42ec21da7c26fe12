/*
 * Wraps a request outcome. Idle and Loading carry no data and keep the default status 404. Success
 * holds data. Error sets status, message and optional data.
 */
package com.fenlerex.plugin.utils

sealed class NetworkResult<T>(
    val data: T? = null, val message: String? = null, val status: Int? = 404
) {
    // 初始时表示未执行
    class Idle<T> : NetworkResult<T>()

    // 加载中
    class Loading<T> : NetworkResult<T>()

    // 请求成功
    class Success<T>(data: T) : NetworkResult<T>(data)

    // 请求失败，包含错误码、错误信息和可选的数据
    class Error<T>(status: Int, message: String, data: T? = null) :
        NetworkResult<T>(data, message, status)

}
