/*
 * Configures a remote toggle button. Text, styling and checked state are stored as strings in
 * propertyMap, while the check-change listener is registered directly on remoteView.
 */
package dji.v5.ux.remoteview

import dji.open.pilot.base.ui.IRemoteViewOnCheckedChangeListener
import dji.open.pilot.base.ui.model.FontStyleType
import dji.open.pilot.base.ui.model.GravityType
import dji.open.pilot.base.ui.model.RemoteViewProperty.*
import dji.open.pilot.base.ui.model.ViewType

class RemoteToggleButton(helper: RemoteViewHelper) : RemoteViewProvider(helper,ViewType.TOGGLE_BUTTON) {

    override fun setText(text: String) {
        super.setText(text)
        propertyMap[TEXT] = text
    }

    fun setTextSize(size: Float) {
        // A fractional size is truncated, so 9.5f becomes "9".
        propertyMap[TEXT_SIZE] = size.toInt().toString()
    }

    fun setTextColor(color: Int) {
        propertyMap[TEXT_COLOR] = color.toString()
    }

    fun setGravity(gravity: GravityType) {
        propertyMap[GRAVITY] = gravity.value.toString()
    }

    fun setFontStyle(style: FontStyleType) {
        propertyMap[FONT_STYLE_TYPE] = style.value.toString()
    }

    fun setChecked(checked: Boolean) {
        // Stored as the text "true" or "false".
        propertyMap[CHECKED] = checked.toString()
    }

    fun setOnCheckChangeListener(listener: IRemoteViewOnCheckedChangeListener) {
        remoteView.setOnCheckChangeListener(listener)
    }
}
