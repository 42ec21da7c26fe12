/*
 * Configures a remote text label (and, through RemoteButton, a button). Text and styling are stored
 * as strings in propertyMap, like the other widgets; text size is truncated to a whole number.
 */
package dji.v5.ux.remoteview

import dji.open.pilot.base.ui.model.FontStyleType
import dji.open.pilot.base.ui.model.RemoteViewProperty.*
import dji.open.pilot.base.ui.model.ViewType

open class RemoteTextView(helper: RemoteViewHelper, viewType: ViewType = ViewType.TEXT_VIEW) :
    RemoteViewProvider(helper, viewType) {

    override fun setText(text: String) {
        super.setText(text)
        propertyMap[TEXT] = text
    }

    fun setTextSize(size: Float) {
        propertyMap[TEXT_SIZE] = size.toInt().toString()
    }

    fun setTextColor(color: Int) {
        propertyMap[TEXT_COLOR] = color.toString()
    }

    fun setFontStyle(style: FontStyleType) {
        propertyMap[FONT_STYLE_TYPE] = style.value.toString()
    }
}
