/*
 * Gson-mapped description of one OTA release channel. Because every field has a default, absent
 * JSON fields stay at zero or empty.
 */
package com.fenlerex.plugin.ota

import com.google.gson.annotations.SerializedName

data class OtaChannel(
    @SerializedName("version") val version: Int = 0,
    @SerializedName("versionName") val versionName: String = "",
    @SerializedName("apkUrl") val apkUrl: String = "",
    @SerializedName("sha256") val sha256: String = "",
    @SerializedName("sizeBytes") val sizeBytes: Long = 0,
    @SerializedName("releaseNotes") val releaseNotes: String = "",
    @SerializedName("minVersion") val minVersion: Int = 0,
)
