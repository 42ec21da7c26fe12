/*
 * Drives a remote vertical list. Unlike the propertyMap setters of the other views, every list
 * operation calls helper.updateView at once and returns its OperationResult. Each call passes the
 * view id, a property key and a string payload, which is JSON for items, configs and insert or
 * update operations. Selections from remoteView are forwarded to an optional click listener. An
 * optional items builder lets updateTextByResId rebuild the whole list.
 */
package dji.v5.ux.remoteview

import dji.open.pilot.base.ui.model.DividerConfig
import dji.open.pilot.base.ui.model.ListItemData
import dji.open.pilot.base.ui.model.ListItemOperation
import dji.open.pilot.base.ui.model.ListScrollMode
import dji.open.pilot.base.ui.model.OperationResult
import dji.open.pilot.base.ui.model.RemoteViewProperty
import dji.open.pilot.base.ui.model.ViewType
import dji.open.pilot.base.ui.model.WidgetLayoutParam
import dji.v5.utils.common.JsonUtil

class RemoteListView(helper: RemoteViewHelper) : RemoteViewProvider(helper,ViewType.VERTICAL_LIST_VIEW) {

    private var itemsBuilder: (() -> List<ListItemData>)? = null
    private var onItemClickListener: OnItemClickListener? = null

    /**
     * Registered once at construction, so replacing or clearing onItemClickListener later needs no
     * re-registration. Forwarding asserts that itemId is non-null.
     */
    init {
        remoteView.setOnItemSelectedListener { position, itemId ->
            onItemClickListener?.onItemClick(position, itemId!!)
        }
    }
    /**
     * Attaches the view under the parent named "parent", then calls syncToRemote.
     */
    fun addToRoot(params: WidgetLayoutParam? = null) {
        helper.addViewToParent(remoteView,"parent",params)
        syncToRemote()
    }
    fun setItems(items: List<ListItemData>) : OperationResult {
        // A list of exactly 1000 items passes; 1001 items throw IllegalArgumentException before
        // anything is sent.
        require(items.size <= MAX_ITEM_COUNT) { "List item count exceeds maximum limit of 1000" }
        return helper.updateView(remoteView.id, RemoteViewProperty.LIST_DATA, JsonUtil.toJson(items))
    }

    /**
     * The builder is kept for later rebuilds and also run once now; the OperationResult of that
     * first setItems is discarded.
     */
    fun setItemsBuilder(builder: () -> List<ListItemData>) {
        itemsBuilder = builder
        setItems(builder.invoke())
    }

    fun insertItem(position: Int, item: ListItemData) : OperationResult{
        return helper.updateView(remoteView.id, RemoteViewProperty.LIST_INSERT_ITEM,
            JsonUtil.toJson(ListItemOperation(position, item)))
    }

    fun removeItem(position: Int) : OperationResult{
        // Unlike insert and update, the payload is only the position as a decimal string.
        return helper.updateView(remoteView.id, RemoteViewProperty.LIST_REMOVE_ITEM, position.toString())
    }

    fun updateItem(position: Int, item: ListItemData) : OperationResult{
        return helper.updateView(remoteView.id, RemoteViewProperty.LIST_UPDATE_ITEM,
            JsonUtil.toJson(ListItemOperation(position, item)))
    }

    fun setDividerConfig(config: DividerConfig): OperationResult {
        return helper.updateView(remoteView.id, RemoteViewProperty.LIST_DIVIDER_CONFIG,
            JsonUtil.toJson(config)
            )
    }

    fun setItemClickEnabled(enabled: Boolean) : OperationResult{
        return helper.updateView(remoteView.id, RemoteViewProperty.LIST_ITEM_CLICK_ENABLED,
            enabled.toString())
    }

    fun setScrollMode(mode: ListScrollMode) : OperationResult{
        return helper.updateView(remoteView.id, RemoteViewProperty.LIST_SCROLL_MODE,
            mode.value.toString()
            )
    }

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        onItemClickListener = listener
    }

    fun setOnItemClickListener(listener: (position: Int, itemId: String) -> Unit) {
        onItemClickListener = OnItemClickListener { position, itemId -> listener(position, itemId) }
    }

    fun interface OnItemClickListener {
        fun onItemClick(position: Int, itemId: String)
    }

    companion object {
        const val MAX_ITEM_COUNT = 1000
    }

    /**
     * With a builder set, the base handling is skipped and the list is rebuilt from a fresh
     * builder call. If the builder is null at that moment, nothing happens.
     */
    override fun updateTextByResId() {
        if (itemsBuilder == null){
            super.updateTextByResId()
        }else{
            setItems(itemsBuilder?.invoke() ?: return)
        }
    }

    /**
     * Dropping the builder makes later updateTextByResId calls fall back to the base handling.
     */
    override fun clearResIds() {
        super.clearResIds()
        itemsBuilder = null
    }
}
