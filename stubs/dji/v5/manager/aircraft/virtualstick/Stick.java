/* Stand-in for one of the drone SDK's virtual sticks: its horizontal and vertical position as last set. */
package dji.v5.manager.aircraft.virtualstick;

public class Stick {
    private volatile int horizontalPosition;
    private volatile int verticalPosition;

    public int getHorizontalPosition() { return horizontalPosition; }

    public void setHorizontalPosition(int position) { horizontalPosition = position; }

    public int getVerticalPosition() { return verticalPosition; }

    public void setVerticalPosition(int position) { verticalPosition = position; }
}
