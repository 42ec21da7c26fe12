/*
 * Serializable labelled rectangle whose conf defaults to -1 when none is given.
 */
package com.fenlerex.plugin.data.model

import android.graphics.RectF
import java.io.Serializable

data class LabelBox(val rect: RectF, val label: String, val conf: Float = -1f):Serializable
