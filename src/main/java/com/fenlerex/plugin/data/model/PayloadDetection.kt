/*
 * Holds one image's detection result from JSON and turns each box's center-width-height array into
 * a corner RectF. Coordinates come from a 0–10000 grid scaled by image size, or are used as pixels
 * when the unit is px, then multiplied by an optional display scale.
 */
package com.fenlerex.plugin.data.model

import android.graphics.RectF
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * 载荷检测结果（字段名小写，按 JSON 键映射）。
 */
data class PayloadDetection(
    @SerializedName("index")
    val fileIndex: Int,
    @SerializedName("filename")
    val fileName: String,
    @SerializedName("count")
    val count: Int = 0,
    @SerializedName("boxes")
    val boxes: List<PayloadBox> = emptyList(),
    /** "px" = boxes already in pixel space; else normalized [0,10000] */
    @SerializedName("unit")
    val unit: String? = null,
    @SerializedName("timestamp")
    var timestamp: Long = 0
) : Serializable {

    /**
     * An empty box list reads as zero confidence.
     */
    val maxConfidence: Float get() = boxes.maxOfOrNull { it.confidence } ?: 0f

    private val isPixelUnit: Boolean get() = "px".equals(unit, ignoreCase = true)

    /**
     * rect 为 [中心x, 中心y, 宽, 高]：
     * — 归一化：rect / 10000 × 图宽（图高）
     * — 像素（unit=px）：直接作为像素坐标
     */
    fun rectOf(box: PayloadBox, imageW: Int, imageH: Int, scale: Float = 1f): RectF? {
        val bb = box.rect
        if (bb.size < 4) return null
        val sx: Float
        val sy: Float
        if (isPixelUnit) {
            sx = 1f
            sy = 1f
        } else {
            // Worked example: imageW 4000 and imageH 3000 give sx 0.4 and sy 0.3, so box
            // [5000,5000,1000,2000] has center (2000,1500) and size 400×600.
            sx = imageW / 10000f
            sy = imageH / 10000f
        }
        // In normalized mode, a zero or negative image size gives no rect.
        if (sx <= 0f || sy <= 0f) return null
        val cx = bb[0] * sx
        val cy = bb[1] * sy
        val w = bb[2] * sx
        val h = bb[3] * sy
        val hw = w / 2f
        val hh = h / 2f
        // In the example, left is 1800, top 1200, right 2200 and bottom 1800, before the scale is
        // applied.
        val l = cx - hw
        val t = cy - hh
        val r = cx + hw
        val b = cy + hh
        return RectF(l * scale, t * scale, r * scale, b * scale)
    }
}
