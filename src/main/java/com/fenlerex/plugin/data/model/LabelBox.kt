/*
 * Serializable labelled rectangle whose conf defaults to -1 when none is given.
 */
package com.fenlerex.plugin.data.model

import android.graphics.RectF
import java.io.Serializable

data class LabelBox(val rect: RectF, val label: String, val conf: Float = -1f):Serializable {
    // RectF is not Serializable: a box is written as its four edges and read back as a LabelBox.
    private fun writeReplace(): Any = Form(floatArrayOf(rect.left, rect.top, rect.right, rect.bottom), label, conf)

    private class Form(val edges: FloatArray, val label: String, val conf: Float) : Serializable {
        private fun readResolve(): Any = LabelBox(RectF(edges[0], edges[1], edges[2], edges[3]), label, conf)
    }
}
