/*
 * Configures a remote check box. Each setter records one display property in propertyMap as a
 * string, and the check-change listener goes straight to remoteView. Text size is truncated to a
 * whole number, so 14.7f is stored as "14". Colors are stored as their decimal Int, and gravity
 * and font style as their value field.
 */
package dji.v5.ux.remoteview

import dji.open.pilot.base.ui.IRemoteViewOnCheckedChangeListener
import dji.open.pilot.base.ui.model.FontStyleType
import dji.open.pilot.base.ui.model.GravityType
import dji.open.pilot.base.ui.model.RemoteViewProperty.*
import dji.open.pilot.base.ui.model.ViewType

class RemoteCheckBox(helper: RemoteViewHelper) : RemoteViewProvider(helper,ViewType.CHECK_BOX) {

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

    fun setCheckBoxTint(color: Int) {
        propertyMap[CHECKBOX_TINT] = color.toString()
    }
}
