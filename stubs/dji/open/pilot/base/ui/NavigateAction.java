/* Stand-in for the pilot host's page-navigation request (the pilot app can't be had here): which page, and for
 * SELF_DEFINE the plug-in activity's class name. */
package dji.open.pilot.base.ui;

public class NavigateAction {
    public enum Value { PILOT_DEFAULT, PILOT_MAP, SELF_DEFINE, PILOT_WAYPOINT_MISSION_LIST }

    private final Value value;
    private final String param;

    public NavigateAction(Value value, String param) {
        this.value = value;
        this.param = param;
    }

    public Value getValue() { return value; }

    public String getParam() { return param; }

    @Override
    public String toString() { return "NavigateAction{" + value + ", '" + param + "'}"; }
}
