/*
 * Stand-in for the pilot host's remote-view page manager (the pilot app that draws the plug-in's views can't be had
 * here). Per page type it keeps what the app hands over: the views in the order they were added, each with its parent
 * (null = the page root), its layout parameters and the properties last sent for it (as the strings sent); a vertical
 * list also keeps its items, following LIST_DATA / LIST_INSERT_ITEM / LIST_REMOVE_ITEM / LIST_UPDATE_ITEM. Clearing a
 * page removes all its views.
 *
 * Read back (runs and tests): getViews, getView, findByText. Play the host's user: click(page, viewId); like the
 * host, it does nothing on a view that is not on the page, is disabled (ENABLED "false") or sits under a view whose
 * VISIBILITY is not VISIBLE.
 */
package dji.open.pilot.client.manager.ui;

import com.google.gson.Gson;
import dji.open.pilot.base.ui.RemoteView;
import dji.open.pilot.base.ui.model.LayoutParam;
import dji.open.pilot.base.ui.model.ListItemData;
import dji.open.pilot.base.ui.model.ListItemOperation;
import dji.open.pilot.base.ui.model.OperationResult;
import dji.open.pilot.base.ui.model.RemoteViewProperty;
import dji.open.pilot.base.ui.model.ViewPageType;
import dji.open.pilot.base.ui.model.VisibilityType;
import dji.open.pilot.base.ui.model.WidgetLayoutParam;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RemoteViewPageManager {
    private static final RemoteViewPageManager INSTANCE = new RemoteViewPageManager();
    private static final Gson GSON = new Gson();

    /** One view as the host holds it. */
    public static class HostView {
        private final RemoteView view;
        private final String parentId;
        private final WidgetLayoutParam layoutParam;
        private final Map<RemoteViewProperty, String> properties = new LinkedHashMap<>();
        private final List<ListItemData> listItems = new ArrayList<>();

        HostView(RemoteView view, String parentId, WidgetLayoutParam layoutParam) {
            this.view = view;
            this.parentId = parentId;
            this.layoutParam = layoutParam;
        }

        public String getId() { return view.getId(); }

        public RemoteView getView() { return view; }

        public String getParentId() { return parentId; }

        public synchronized String getProperty(RemoteViewProperty property) { return properties.get(property); }

        public synchronized List<ListItemData> getListItems() { return new ArrayList<>(listItems); }
    }

    private static class Page {
        final LinkedHashMap<String, HostView> views = new LinkedHashMap<>();
        LayoutParam layoutParam;
    }

    private final Map<ViewPageType, Page> pages = new EnumMap<>(ViewPageType.class);

    public static RemoteViewPageManager getInstance() { return INSTANCE; }

    private Page page(ViewPageType type) {
        return pages.computeIfAbsent(type, t -> new Page());
    }

    public synchronized OperationResult setPageLayoutParam(ViewPageType pageType, LayoutParam layoutParam) {
        page(pageType).layoutParam = layoutParam;
        return OperationResult.SUCCESS;
    }

    /** Adds the view under parentId (null: the page root). */
    public synchronized OperationResult addView(ViewPageType pageType, RemoteView view, String parentId,
                                                WidgetLayoutParam layoutParam) {
        Page p = page(pageType);
        if (p.views.containsKey(view.getId())) return OperationResult.VIEW_ALREADY_EXISTS;
        if (parentId != null && !p.views.containsKey(parentId)) return OperationResult.PARENT_NOT_FOUND;
        p.views.put(view.getId(), new HostView(view, parentId, layoutParam));
        return OperationResult.SUCCESS;
    }

    public synchronized OperationResult updateView(ViewPageType pageType, String viewId, RemoteViewProperty property,
                                                   String value) {
        HostView v = page(pageType).views.get(viewId);
        if (v == null) return OperationResult.VIEW_NOT_FOUND;
        synchronized (v) {
            try {
                switch (property) {
                    case LIST_DATA:
                        ListItemData[] items = GSON.fromJson(value, ListItemData[].class);
                        v.listItems.clear();
                        if (items != null) v.listItems.addAll(Arrays.asList(items));
                        break;
                    case LIST_INSERT_ITEM: {
                        ListItemOperation op = GSON.fromJson(value, ListItemOperation.class);
                        if (op.getPosition() < 0 || op.getPosition() > v.listItems.size()) return OperationResult.INVALID_VALUE;
                        v.listItems.add(op.getPosition(), op.getItem());
                        break;
                    }
                    case LIST_UPDATE_ITEM: {
                        ListItemOperation op = GSON.fromJson(value, ListItemOperation.class);
                        if (op.getPosition() < 0 || op.getPosition() >= v.listItems.size()) return OperationResult.INVALID_VALUE;
                        v.listItems.set(op.getPosition(), op.getItem());
                        break;
                    }
                    case LIST_REMOVE_ITEM: {
                        int position = Integer.parseInt(value.trim());
                        if (position < 0 || position >= v.listItems.size()) return OperationResult.INVALID_VALUE;
                        v.listItems.remove(position);
                        break;
                    }
                    case TEXT:
                        v.view.setText(value);
                        break;
                    case IMAGE_FILE_NAME:
                        v.view.setImage(value);
                        break;
                    default:
                        break;
                }
            } catch (RuntimeException e) {
                return OperationResult.INVALID_VALUE;
            }
            v.properties.put(property, value);
        }
        return OperationResult.SUCCESS;
    }

    public synchronized OperationResult clearView(ViewPageType pageType) {
        page(pageType).views.clear();
        return OperationResult.SUCCESS;
    }

    // ----- read back -----

    /** All views of the page, in the order they were added. */
    public synchronized List<HostView> getViews(ViewPageType pageType) {
        return new ArrayList<>(page(pageType).views.values());
    }

    public synchronized HostView getView(ViewPageType pageType, String viewId) {
        return page(pageType).views.get(viewId);
    }

    /** The first view of the page whose TEXT property is the given text, or null. */
    public synchronized HostView findByText(ViewPageType pageType, String text) {
        for (HostView v : page(pageType).views.values()) {
            if (text.equals(v.getProperty(RemoteViewProperty.TEXT))) return v;
        }
        return null;
    }

    /** Empties every page (between tests). */
    public synchronized void reset() {
        pages.clear();
    }

    // ----- the host's user -----

    private synchronized HostView reachable(ViewPageType pageType, String viewId) {
        Page p = page(pageType);
        HostView v = p.views.get(viewId);
        if (v == null || "false".equals(v.getProperty(RemoteViewProperty.ENABLED))) return null;
        String visible = String.valueOf(VisibilityType.VISIBLE.getValue());
        for (HostView a = v; a != null; a = a.parentId == null ? null : p.views.get(a.parentId)) {
            String vis = a.getProperty(RemoteViewProperty.VISIBILITY);
            if (vis != null && !vis.equals(visible)) return null;
        }
        return v;
    }

    /** Clicks the view as the host's user would; false when it can't be clicked or has no click listener. */
    public boolean click(ViewPageType pageType, String viewId) {
        HostView v = reachable(pageType, viewId);
        return v != null && v.view.performClick();
    }
}
