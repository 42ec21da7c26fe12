/* Stand-in for the drone SDK's error interface (the SDK is a device's and can't be had here): the members the app reads. */
package dji.v5.common.error;

public interface IDJIError {
    String errorType();

    String errorCode();

    String innerCode();

    String hint();

    String description();
}
