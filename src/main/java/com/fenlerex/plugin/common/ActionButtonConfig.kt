package com.fenlerex.plugin.common

/**
 * 操作按钮配置
 */
data class ActionButtonConfig(
    val textResId: Int,
    val onClick: () -> Unit
)
