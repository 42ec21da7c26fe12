/*
 * Stand-in for the pilot host's remote view (the pilot app that draws it can't be had here): a view the plug-in
 * describes and the host draws. It has an id made at creation, a type, a text and an image file name, and keeps the
 * listeners the app sets. A run or a test plays the host's user with performClick, which calls the click listener
 * (nothing happens when none is set).
 */
package dji.open.pilot.base.ui;

import dji.open.pilot.base.ui.model.ViewType;
import java.util.UUID;

public class RemoteView {
    private final String id;
    private ViewType type;
    private String text;
    private String imageFileName;
    private IOpenViewOnClickListener onClickListener;
    private IRemoteViewOnCheckedChangeListener onCheckChangeListener;
    private IRemoteViewTextWatcher onTextChangeListener;
    private IRemoteViewOnItemSelectedListener onItemSelectedListener;

    public RemoteView(ViewType type) {
        this.id = UUID.randomUUID().toString();
        this.type = type;
    }

    public String getId() { return id; }

    public ViewType getType() { return type; }

    public void setText(String text) { this.text = text; }

    public void setImage(String fileName) { this.imageFileName = fileName; }

    public void setOnClickListener(IOpenViewOnClickListener listener) { this.onClickListener = listener; }

    public void setOnCheckChangeListener(IRemoteViewOnCheckedChangeListener listener) { this.onCheckChangeListener = listener; }

    public void setOnTextChangeListener(IRemoteViewTextWatcher listener) { this.onTextChangeListener = listener; }

    public void setOnItemSelectedListener(IRemoteViewOnItemSelectedListener listener) { this.onItemSelectedListener = listener; }

    /** The host's user clicks the view; false when no click listener is set. */
    public boolean performClick() {
        IOpenViewOnClickListener l = onClickListener;
        if (l == null) return false;
        l.onClick();
        return true;
    }
}
