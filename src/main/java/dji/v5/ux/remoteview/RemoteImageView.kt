/*
 * Configures a remote image. The image is named by a file already pushed to the host; the name,
 * scale type and tint are stored as strings in propertyMap. A TRANSPARENT tint clears the tint.
 */
package dji.v5.ux.remoteview

import dji.open.pilot.base.ui.model.RemoteViewProperty.*
import dji.open.pilot.base.ui.model.ScaleType
import dji.open.pilot.base.ui.model.ViewType

class RemoteImageView(helper: RemoteViewHelper) : RemoteViewProvider(helper, ViewType.IMAGE_VIEW) {

    fun setImageFileName(fileName: String) {
        propertyMap[IMAGE_FILE_NAME] = fileName
    }

    fun setScaleType(scaleType: ScaleType) {
        propertyMap[SCALE_TYPE] = scaleType.value.toString()
    }

    fun setImageTint(color: Int) {
        propertyMap[IMAGE_TINT] = color.toString()
    }
}
