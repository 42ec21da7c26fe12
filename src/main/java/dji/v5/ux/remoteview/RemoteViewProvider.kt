/*
 * Base of every remote widget. It creates the host RemoteView of the given type at construction
 * and keeps the widget's display properties as strings in propertyMap; syncToRemote pushes them
 * all to the host through the helper. Texts set by resource id are remembered per property, so
 * updateTextByResId can resolve them again in the host's current language. The setters here are
 * the ones shared by layouts, buttons, texts, images and lists; text styling stays in the
 * subclasses.
 */
package dji.v5.ux.remoteview

import dji.open.pilot.base.ui.RemoteView
import dji.open.pilot.base.ui.model.RemoteViewProperty
import dji.open.pilot.base.ui.model.RemoteViewProperty.*
import dji.open.pilot.base.ui.model.ShapeDescriptor
import dji.open.pilot.base.ui.model.ViewType
import dji.open.pilot.base.ui.model.VisibilityType
import dji.v5.ux.util.RemoteLangUtils
import dji.v5.utils.common.JsonUtil

abstract class RemoteViewProvider(protected val helper: RemoteViewHelper, viewType: ViewType) {

    val remoteView: RemoteView = RemoteView(viewType)

    protected val propertyMap = mutableMapOf<RemoteViewProperty, String>()
    private val resIdMap = mutableMapOf<RemoteViewProperty, Int>()

    protected fun setResId(property: RemoteViewProperty, resId: Int) {
        resIdMap[property] = resId
    }

    /**
     * A literal text replaces any text resource id, so a later language refresh keeps it.
     * Subclasses record TEXT themselves.
     */
    open fun setText(text: String) {
        resIdMap.remove(TEXT)
    }

    fun setTextByResId(resId: Int) {
        setResId(TEXT, resId)
        propertyMap[TEXT] = RemoteLangUtils.getString(resId)
    }

    /**
     * Resolves every remembered resource id again, then pushes all properties.
     */
    open fun updateTextByResId() {
        resIdMap.forEach { (property, resId) -> propertyMap[property] = RemoteLangUtils.getString(resId) }
        syncToRemote()
    }

    open fun clearResIds() {
        resIdMap.clear()
    }

    fun syncToRemote() {
        propertyMap.forEach { (property, value) -> helper.updateView(remoteView.id, property, value) }
    }

    /**
     * -1 is MATCH_PARENT and -2 WRAP_CONTENT, as in ViewGroup.LayoutParams.
     */
    fun setWidth(width: Int) {
        propertyMap[WIDTH] = width.toString()
    }

    fun setHeight(height: Int) {
        propertyMap[HEIGHT] = height.toString()
    }

    fun setVisibility(visibility: VisibilityType) {
        propertyMap[VISIBILITY] = visibility.value.toString()
    }

    fun setBackgroundShape(shape: ShapeDescriptor) {
        propertyMap[BACKGROUND_SHAPE] = JsonUtil.toJson(shape)
    }

    fun setBackground(color: Int) {
        propertyMap[BACKGROUND_COLOR] = color.toString()
    }

    fun setAlpha(alpha: Float) {
        propertyMap[ALPHA] = alpha.toString()
    }

    fun setEnabled(enabled: Boolean) {
        propertyMap[ENABLED] = enabled.toString()
    }

    fun setOnClickListener(listener: () -> Unit) {
        remoteView.setOnClickListener { listener() }
    }
}
