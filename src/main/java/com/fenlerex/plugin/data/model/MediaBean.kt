/*
 * Mutable record linking a local file to its type, its coordinates (0.0 by default), an optional
 * MediaFile and its Rect label entries.
 */
package com.fenlerex.plugin.data.model

import dji.v5.manager.datacenter.media.MediaFile
import java.io.File
import java.io.Serializable

data class MediaBean(
    var type: Int,
    var file: File,
    var lon:Double=0.0,
    var lat: Double=0.0,
    var mediaFile: MediaFile?,
    var labelInfo: MutableList<Rect>,
): Serializable
