/*
 * Holds either a saved frame's file or the exception from saving.
 */
package dji.v5.ux.media.camerastream.multicamera.internal

import java.io.File

internal data class FrameSaveResult(
    val file: File?,
    val error: Exception?,
)
