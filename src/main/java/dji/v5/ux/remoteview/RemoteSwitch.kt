/*
 * Configures a remote switch. Text, styling, checked state and the thumb and track colors are
 * written as strings into propertyMap, and the check-change listener is handed directly to
 * remoteView. Thumb and track colors use separate keys, so either can be set without the other.
 */
package dji.v5.ux.remoteview

import dji.open.pilot.base.ui.IRemoteViewOnCheckedChangeListener
import dji.open.pilot.base.ui.model.FontStyleType
import dji.open.pilot.base.ui.model.GravityType
import dji.open.pilot.base.ui.model.RemoteViewProperty.*
import dji.open.pilot.base.ui.model.ViewType

class RemoteSwitch(helper: RemoteViewHelper) : RemoteViewProvider(helper,ViewType.SWITCH) {

    override fun setText(text: String) {
        super.setText(text)
        propertyMap[TEXT] = text
    }

    fun setTextSize(size: Float) {
        // toInt truncates toward zero, so 12.9f is stored as "12".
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
        propertyMap[CHECKED] = checked.toString()
    }

    fun setOnCheckChangeListener(listener: IRemoteViewOnCheckedChangeListener) {
        remoteView.setOnCheckChangeListener(listener)
    }

    fun setThumbColor(color: Int) {
        propertyMap[SWITCH_THUMB_COLOR] = color.toString()
    }

    fun setTrackColor(color: Int) {
        propertyMap[SWITCH_TRACK_COLOR] = color.toString()
    }
}
