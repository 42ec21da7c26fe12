package com.fenlerex.plugin.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * 载荷识别返回的目标框
 *
 * 示例：
 * {"class":4,"conf":0.9219,"rect":[681,373,695,390]}
 */
data class PayloadBox(
    @SerializedName("class") val classId: Int = 0,
    @SerializedName("conf") val confidence: Float,
    @SerializedName("rect") val rect: List<Float> = emptyList(),
    @SerializedName("label") val label: String? = null
) : Serializable
