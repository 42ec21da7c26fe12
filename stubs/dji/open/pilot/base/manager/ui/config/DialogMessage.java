/* Stand-in for the pilot host's answer from a dialog (the pilot app can't be had here): the chosen element indexes and
 * any input texts. */
package dji.open.pilot.base.manager.ui.config;

import java.util.List;

public class DialogMessage {
    private final List<Integer> selectedIndexes;
    private final List<String> inputTexts;

    public DialogMessage(List<Integer> selectedIndexes, List<String> inputTexts) {
        this.selectedIndexes = selectedIndexes;
        this.inputTexts = inputTexts;
    }

    public List<Integer> getSelectedIndexes() { return selectedIndexes; }
}
