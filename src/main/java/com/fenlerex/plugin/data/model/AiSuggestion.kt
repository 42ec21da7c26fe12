/*
 * One target suggested by the camera's AI info: its target index, its rect and its label.
 */
package com.fenlerex.plugin.data.model

import android.graphics.RectF

data class AiSuggestion(
    val index: Int,
    val rect: RectF,
    val label: String
)
