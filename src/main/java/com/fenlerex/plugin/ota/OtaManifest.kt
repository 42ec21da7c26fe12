/*
 * Gson-mapped OTA manifest holding a version number, a signature string and channel names mapped
 * to OtaChannel entries.
 */
package com.fenlerex.plugin.ota

import com.google.gson.annotations.SerializedName

data class OtaManifest(
    @SerializedName("manifestVersion") val manifestVersion: Int = 0,
    @SerializedName("channels") val channels: Map<String, OtaChannel> = emptyMap(),
    @SerializedName("signature") val signature: String = "",
)
