/*
 * Stand-in for the pilot host's remote view (the pilot app that draws it can't be had here): a view the plug-in
 * describes and the host draws. It has an id made at creation, a type, a text and an image file name, and keeps the
 * listeners the app sets. A run or a test plays the host's user with performClick / performCheckedChange /
 * performTextChange / performItemSelected, which call those listeners (nothing happens when none is set).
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

    public void setType(ViewType type) { this.type = type; }

    public String getText() { return text; }

    public void setText(String text) { this.text = text; }

    public void setImage(String fileName) { this.imageFileName = fileName; }

    public String getImageFileName() { return imageFileName; }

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

    public boolean performCheckedChange(boolean checked) {
        IRemoteViewOnCheckedChangeListener l = onCheckChangeListener;
        if (l == null) return false;
        l.onCheckedChanged(this, checked);
        return true;
    }

    /** The host's user replaces the whole text with {@code newText}. */
    public boolean performTextChange(String newText) {
        IRemoteViewTextWatcher l = onTextChangeListener;
        String old = text == null ? "" : text;
        text = newText;
        if (l == null) return false;
        l.beforeTextChanged(old, 0, old.length(), newText.length());
        l.onTextChanged(newText, 0, old.length(), newText.length());
        l.afterTextChanged(newText);
        return true;
    }

    public boolean performItemSelected(int index, String item) {
        IRemoteViewOnItemSelectedListener l = onItemSelectedListener;
        if (l == null) return false;
        l.onItemSelected(index, item);
        return true;
    }
}
