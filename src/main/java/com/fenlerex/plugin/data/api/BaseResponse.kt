/*
 * The wrapper every server answer comes in: a status code, a message and the payload. Status 200
 * is success; any other status is an error whose msg is shown to the user.
 */
package com.fenlerex.plugin.data.api

data class BaseResponse<T>(
    val status: Int,
    val msg: String,
    val data: T?
) {
    fun isSuccess(): Boolean = status == 200
}
