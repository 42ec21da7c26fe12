/*
 * Reduces payload labels to the app's mask types.
 */
package com.fenlerex.plugin.data.model

object PayloadClassMap {
    /** 将载荷模型返回的 label 映射为 APP 内最小的“蒙版类型” */
    fun maskType(box: PayloadBox): String {
        // Trims spaces and lowercases first, so " Poppy " gives poppy; a null or unknown label
        // gives other.
        val label = box.label?.trim()?.lowercase() ?: return "other"
        return when (label) {
            "cannabis","canabis" -> "cannabis"
            "poppy","capsule","dandelion" -> label
            else -> "other"
        }
    }

    /** APP 层支持的载荷识别类别 */
    val known = setOf("poppy", "cannabis", "capsule", "dandelion")
}
