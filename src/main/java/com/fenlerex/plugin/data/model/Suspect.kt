/*
 * Maps a confidence to a tier with inclusive thresholds: 0.8 gives HIGH, 0.6 gives MEDIUM, 0.59
 * gives LOW.
 */
package com.fenlerex.plugin.data.model

/** 按置信度划分档位。 */
fun gradeOf(confidence: Float): SuspectGrade = when {
    confidence >= 0.8f -> SuspectGrade.HIGH
    confidence >= 0.6f -> SuspectGrade.MEDIUM
    else -> SuspectGrade.LOW
}
