/*
 * Immutable upload result holding a message, a boolean sendFlag and a trueName string.
 */
package com.fenlerex.plugin.data.model

data class UploadResponse(
    val msg: String,
    val sendFlag: Boolean,
    val trueName: String
)
