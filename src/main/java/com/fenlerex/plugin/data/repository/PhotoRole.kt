package com.fenlerex.plugin.data.repository

/** 照片角色：主图 / 辅图。 */
enum class PhotoRole { MAIN, AUX }
