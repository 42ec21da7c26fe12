package dji.v5.ux.media.livestream.model

/** 推流生命周期状态。 */
enum class LiveStreamState {
    /** 空闲，未推流。 */
    IDLE,

    /** 正在开始推流。 */
    STARTING,

    /** 推流中。 */
    STREAMING,

    /** 正在停止推流。 */
    STOPPING,

    /** 出错。 */
    ERROR,
}
