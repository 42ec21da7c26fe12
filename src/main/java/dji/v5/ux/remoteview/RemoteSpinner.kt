/*
 * Configures a remote drop-down. Entries, selection and colors are written as strings into
 * propertyMap, and the selection listener is attached to remoteView. Entries given as resource ids
 * are kept. updateTextByResId then resolves them again through RemoteLangUtils and pushes the new
 * strings with syncToRemote, before the base handling runs.
 */
package dji.v5.ux.remoteview

import dji.open.pilot.base.ui.IRemoteViewOnItemSelectedListener
import dji.open.pilot.base.ui.model.FontStyleType
import dji.open.pilot.base.ui.model.GravityType
import dji.open.pilot.base.ui.model.RemoteViewProperty.*
import dji.open.pilot.base.ui.model.ViewType
import dji.v5.ux.util.RemoteLangUtils

class RemoteSpinner(helper: RemoteViewHelper) : RemoteViewProvider(helper,ViewType.SPINNER) {

    /**
     * Null until setItemsByResIds is called. A later setItems with plain strings does not clear
     * it, so the next updateTextByResId replaces those strings with the ones resolved from the
     * ids.
     */
    private var itemResIds: List<Int>? = null
    /**
     * An empty list yields an empty string.
     */
    fun setItems(items: List<String>) {
        // Entries are sent as a single string separated by U+0001
        propertyMap[SPINNER_ITEMS] = items.joinToString("\u0001")
    }

    fun setItemsByResIds(resIds: List<Int>) {
        itemResIds = resIds
        setItems(resIds.map { RemoteLangUtils.getString(it) })
    }

    override fun updateTextByResId() {
        if (itemResIds != null) {
            setItems(itemResIds!!.map { RemoteLangUtils.getString(it) })
            syncToRemote()
        }
        super.updateTextByResId()
    }

    /**
     * The index is stored as given, with no check against the item count.
     */
    fun setSelectedIndex(index: Int) {
        propertyMap[SPINNER_SELECTED_INDEX] = index.toString()
    }

    fun setDropdownBackgroundColor(color: Int) {
        propertyMap[SPINNER_DROPDOWN_BG_COLOR] = color.toString()
    }

    fun setDropdownTextColor(color: Int) {
        propertyMap[SPINNER_DROPDOWN_TEXT_COLOR] = color.toString()
    }

    fun setSelectedTextColor(color: Int) {
        propertyMap[SPINNER_SELECTED_TEXT_COLOR] = color.toString()
    }

    private fun setTextSize(size: Float) {
        propertyMap[TEXT_SIZE] = size.toInt().toString()
    }

    private fun setTextColor(color: Int) {
        propertyMap[TEXT_COLOR] = color.toString()
    }

    fun setSpinnerIconColor(color: Int) {
        propertyMap[SPINNER_ICON_COLOR] = color.toString()
    }

    fun setGravity(gravity: GravityType) {
        propertyMap[GRAVITY] = gravity.value.toString()
    }

    private fun setFontStyle(style: FontStyleType) {
        propertyMap[FONT_STYLE_TYPE] = style.value.toString()
    }

    fun setOnItemSelectedListener(listener: IRemoteViewOnItemSelectedListener) {
        remoteView.setOnItemSelectedListener(listener)
    }
}
