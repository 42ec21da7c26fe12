/* Stand-in for the drone SDK's order of a media list pull. */
package dji.sdk.keyvalue.value.file;

public enum FileListRequestTimeOrderType {
    NEW_FIRST, OLD_FIRST;
}
