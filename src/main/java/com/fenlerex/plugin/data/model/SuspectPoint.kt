/*
 * Pairs a PayloadDetection with its review record and an optional media file, and reads the
 * detection's fields through getters.
 */
package com.fenlerex.plugin.data.model

import dji.v5.manager.datacenter.media.MediaFile

/**
 * 一张检测图对应的疑点数据。
 *
 * [review] 始终有值；[mediaFile] 可能为 null。
 */
data class SuspectPoint(
    val detection: PayloadDetection,
    val review: ReviewState,
    val mediaFile: MediaFile?,
) {
    val fileName: String get() = detection.fileName
    val maxConfidence: Float get() = detection.maxConfidence
    /**
     * The grade is recomputed from maxConfidence on every access; for example, 0.65 gives MEDIUM.
     */
    val grade: SuspectGrade get() = gradeOf(maxConfidence)
    val boxCount: Int get() = detection.boxes.size
}
