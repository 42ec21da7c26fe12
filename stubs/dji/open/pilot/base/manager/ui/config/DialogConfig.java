/* Stand-in for the pilot host's dialog description (the pilot app can't be had here): title, message, elements and the
 * listeners that hear the answer and the dismissal. */
package dji.open.pilot.base.manager.ui.config;

import dji.open.pilot.base.ui.IDialogMessageListener;
import dji.open.pilot.base.ui.IOpenViewOnClickListener;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds a host dialog's title, message, choices and listeners; the Builder fills one instance,
 * copying the element list, and build returns that same instance.
 */
public class DialogConfig {
    private String title;
    private String message;
    private List<DialogElementConfig> elementConfigs = new ArrayList<>();
    private IDialogMessageListener onMessageListener;
    private IOpenViewOnClickListener onDismissListener;

    public String getTitle() { return title; }

    public List<DialogElementConfig> getElementConfigs() { return elementConfigs; }

    public IDialogMessageListener getOnMessageListener() { return onMessageListener; }

    public IOpenViewOnClickListener getOnDismissListener() { return onDismissListener; }

    public static class Builder {
        private final DialogConfig config = new DialogConfig();

        public Builder setTitle(String title) { config.title = title; return this; }

        public Builder setMessage(String message) { config.message = message; return this; }

        public Builder setElementConfigs(List<DialogElementConfig> elementConfigs) {
            config.elementConfigs = new ArrayList<>(elementConfigs);
            return this;
        }

        public Builder setOnMessageListener(IDialogMessageListener listener) { config.onMessageListener = listener; return this; }

        public Builder setOnDismissListener(IOpenViewOnClickListener listener) { config.onDismissListener = listener; return this; }

        public DialogConfig build() { return config; }
    }
}
