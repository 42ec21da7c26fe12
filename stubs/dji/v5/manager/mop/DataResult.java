/* Stand-in for the drone SDK's pipeline read/write result: the byte count moved, or a negative count and an error. */
package dji.v5.manager.mop;

import dji.v5.common.error.IDJIError;

public class DataResult {
    private int length;
    private IDJIError error;

    public DataResult() {
    }

    public DataResult(int length, IDJIError error) {
        this.length = length;
        this.error = error;
    }

    public int getLength() { return length; }

    public IDJIError getError() { return error; }

    @Override
    public String toString() {
        return "DataResult{length=" + length + ", error=" + error + "}";
    }
}
