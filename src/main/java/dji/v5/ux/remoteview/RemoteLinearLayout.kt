/*
 * A remote linear layout, vertical or horizontal. Children are added under its view id and then
 * synced, so properties set before adding arrive with the child; addToRoot puts the layout itself
 * on the page root. Padding is stored as "left,top,right,bottom".
 */
package dji.v5.ux.remoteview

import dji.open.pilot.base.ui.model.RemoteViewProperty.*
import dji.open.pilot.base.ui.model.ViewType
import dji.open.pilot.base.ui.model.WidgetLayoutParam

class RemoteLinearLayout(helper: RemoteViewHelper, vertical: Boolean) :
    RemoteViewProvider(helper, if (vertical) ViewType.LINEAR_LAYOUT_VERTICAL else ViewType.LINEAR_LAYOUT_HORIZONTAL) {

    fun addToRoot(params: WidgetLayoutParam? = null) {
        helper.addViewToParent(remoteView, "parent", params)
        syncToRemote()
    }

    fun addToRemote(child: RemoteViewProvider, params: WidgetLayoutParam? = null) {
        helper.addViewToParent(child.remoteView, remoteView.id, params)
        child.syncToRemote()
    }

    fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        propertyMap[PADDING] = "$left,$top,$right,$bottom"
    }
}
