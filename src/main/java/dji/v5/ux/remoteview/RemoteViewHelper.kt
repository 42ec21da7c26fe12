/*
 * One helper per host page type, wrapping the host's page manager for that page. It clears and
 * sizes the page, creates the remote widgets bound to itself, adds views under a parent ("parent"
 * stands for the page root) and sends single property updates. obtain caches the helpers.
 */
package dji.v5.ux.remoteview

import dji.open.pilot.base.ui.RemoteView
import dji.open.pilot.base.ui.model.LayoutParam
import dji.open.pilot.base.ui.model.OperationResult
import dji.open.pilot.base.ui.model.RemoteViewProperty
import dji.open.pilot.base.ui.model.ViewPageType
import dji.open.pilot.base.ui.model.WidgetLayoutParam
import dji.open.pilot.client.manager.ui.RemoteViewPageManager

class RemoteViewHelper private constructor(val pageType: ViewPageType) {

    private val pageManager get() = RemoteViewPageManager.getInstance()

    fun clearLayout() {
        pageManager.clearView(pageType)
    }

    fun setPageLayoutParamWrapContent() {
        pageManager.setPageLayoutParam(pageType, LayoutParam(LayoutParam.WRAP_CONTENT, LayoutParam.WRAP_CONTENT))
    }

    fun createLinearLayoutVertical(): RemoteLinearLayout = RemoteLinearLayout(this, true)

    fun createLinearLayoutHorizontal(): RemoteLinearLayout = RemoteLinearLayout(this, false)

    fun createButton(): RemoteButton = RemoteButton(this)

    fun createText(): RemoteTextView = RemoteTextView(this)

    fun createImage(): RemoteImageView = RemoteImageView(this)

    fun createListView(): RemoteListView = RemoteListView(this)

    fun addViewToParent(view: RemoteView, parentId: String, params: WidgetLayoutParam?): OperationResult {
        return pageManager.addView(pageType, view, if (parentId == ROOT_PARENT_ID) null else parentId, params)
    }

    fun updateView(viewId: String, property: RemoteViewProperty, value: String): OperationResult {
        return pageManager.updateView(pageType, viewId, property, value)
    }

    companion object {
        private const val ROOT_PARENT_ID = "parent"
        private val helpers = mutableMapOf<ViewPageType, RemoteViewHelper>()

        fun obtain(pageType: ViewPageType): RemoteViewHelper = synchronized(helpers) {
            helpers.getOrPut(pageType) { RemoteViewHelper(pageType) }
        }
    }
}
