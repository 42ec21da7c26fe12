/* Stand-in for the drone SDK's decoded-frame description: the size of the frames a camera stream delivers. */
package dji.v5.lib.codec.model;

public class FrameInfo {
    private final int width;
    private final int height;

    public FrameInfo(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return "FrameInfo{width=" + width + ", height=" + height + "}";
    }
}
