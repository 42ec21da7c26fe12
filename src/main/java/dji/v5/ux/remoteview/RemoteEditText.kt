/*
 * Configures a remote text input field by recording each setting as a string in propertyMap under
 * its property key. Only the text-change watcher skips the map and is attached to remoteView
 * directly. Hint and grouping strings are stored unchanged, numbers go through toString, and
 * enum-based options are stored through their value field.
 */
package dji.v5.ux.remoteview

import dji.open.pilot.base.ui.IRemoteViewTextWatcher
import dji.open.pilot.base.ui.model.EllipsizeType
import dji.open.pilot.base.ui.model.FontStyleType
import dji.open.pilot.base.ui.model.GravityType
import dji.open.pilot.base.ui.model.InputType
import dji.open.pilot.base.ui.model.RemoteViewProperty.*
import dji.open.pilot.base.ui.model.ViewType
import dji.v5.ux.util.RemoteLangUtils

class RemoteEditText(helper: RemoteViewHelper) : RemoteViewProvider(helper,ViewType.EDIT_TEXT) {

    /**
     * Keeps the base handling and also records the text under TEXT.
     */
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

    fun setVerticalScrollable(scrollable: Boolean) {
        propertyMap[VERTICAL_SCROLLABLE] = scrollable.toString()
    }

    fun setHint(hint: String) {
        propertyMap[EDIT_TEXT_HINT] = hint
    }

    /**
     * Registers the resource id against the hint key and also stores the string resolved now, so
     * the hint has a value right away.
     */
    fun setHintByResId(resId: Int) {
        setResId(EDIT_TEXT_HINT, resId)
        propertyMap[EDIT_TEXT_HINT] = RemoteLangUtils.getString(resId)
    }

    /**
     * The position is stored as given; nothing here checks it against the text length.
     */
    fun setCursorPosition(position: Int) {
        propertyMap[EDIT_TEXT_CURSOR_POSITION] = position.toString()
    }

    fun setGrouping(grouping: String) {
        propertyMap[EDIT_TEXT_GROUPING] = grouping
    }

    fun setInputType(inputType: InputType) {
        propertyMap[INPUT_TYPE] = inputType.value.toString()
    }

    /**
     * Stored as given, so a zero or negative limit is passed on unchanged.
     */
    fun setMaxLength(maxLength: Int) {
        propertyMap[MAX_LENGTH] = maxLength.toString()
    }

    fun setMaxLines(maxLines: Int) {
        propertyMap[MAX_LINES] = maxLines.toString()
    }

    fun setEllipsize(ellipsizeType: EllipsizeType) {
        propertyMap[ELLIPSIZE] = ellipsizeType.value.toString()
    }

    fun setOnTextChangeListener(listener: IRemoteViewTextWatcher) {
        remoteView.setOnTextChangeListener(listener)
    }

    fun setSingleLine(singleLine: Boolean) {
        propertyMap[SINGLE_LINE] = singleLine.toString()
    }

    fun setHintTextColor(color: Int) {
        propertyMap[HINT_TEXT_COLOR] = color.toString()
    }
}
