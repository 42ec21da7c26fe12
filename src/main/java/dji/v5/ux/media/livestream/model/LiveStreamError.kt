/*
 * Optional SDK error plus fallback text, shown through `description`.
 */
package dji.v5.ux.media.livestream.model

import dji.v5.common.error.IDJIError

/** 直播错误信息：SDK 错误与补充说明，优先展示 SDK 错误描述。 */
data class LiveStreamError(
    val sdkError: IDJIError? = null,
    val detail: String = "",
) {
    /**
     * Uses `detail`, which is empty by default, when `sdkError` is null or gives no description.
     */
    val description: String
        get() = sdkError?.description() ?: detail
}
