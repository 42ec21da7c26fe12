/* Stand-in for the drone SDK's plain error value: the stand-ins report failures with it. */
package dji.v5.common.error;

public class DJICommonError implements IDJIError {
    private final String errorType;
    private final String errorCode;
    private final String innerCode;
    private final String hint;
    private final String description;

    public DJICommonError(String errorType, String errorCode, String innerCode, String hint, String description) {
        this.errorType = errorType;
        this.errorCode = errorCode;
        this.innerCode = innerCode;
        this.hint = hint;
        this.description = description;
    }

    /** An error of the common type whose hint and description are the given text. */
    public static DJICommonError of(String errorCode, String description) {
        return new DJICommonError("COMMON", errorCode, "", description, description);
    }

    @Override public String errorType() { return errorType; }

    @Override public String errorCode() { return errorCode; }

    @Override public String innerCode() { return innerCode; }

    @Override public String hint() { return hint; }

    @Override public String description() { return description; }

    @Override
    public String toString() {
        return "ErrorImp{errorType='" + errorType + "', errorCode='" + errorCode + "', innerCode='" + innerCode
                + "', description='" + description + "'}";
    }
}
