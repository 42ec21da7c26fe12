/*
 * Keeps one photo attribute record per image in an in-memory map and mirrors each record to its
 * own JSON file on disk. ensureLoaded fills the map from disk once. Until it runs, get and the
 * list queries see only records put in this process. put updates the map, writes the file, then
 * raises version so observers re-read. Every member except markEdited locks on the object.
 */
package com.fenlerex.plugin.data.repository

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 外部本地存储：每张图片一条属性记录（Json 文件），存放在 app 私有外部目录（无需权限），不可用时退回内部 files 目录。
 * 角色标签、是否已编辑等都从这里读取。内存缓存 + 可观察版本号。
 *
 * 目录：<外部files>/photo_attr/<文件名>.json
 */
object PhotoAttrStore {

    private const val TAG = "PhotoAttrStore"
    private const val DIR_NAME = "photo_attr"

    private val gson = Gson()
    private val cache = LinkedHashMap<String, PhotoAttr>()
    @Volatile
    private var loaded = false

    private val _version = MutableStateFlow(0)
    val version: StateFlow<Int> = _version.asStateFlow()

    /**
     * Drops the last extension and lowercases, so "IMG_01.JPG" and "img_01.png" share key
     * "img_01", while "a.b.jpg" becomes "a.b".
     */
    private fun key(name: String) = name.substringBeforeLast('.').lowercase()

    private fun dir(context: Context): File {
        val d = context.getExternalFilesDir(DIR_NAME) ?: File(context.filesDir, DIR_NAME)
        if (!d.exists()) d.mkdirs()
        return d
    }

    @Synchronized
    fun ensureLoaded(context: Context) {
        if (loaded) return
        // Set before scanning, so later calls never rescan, even when some files were skipped.
        loaded = true
        dir(context).listFiles { f -> f.isFile && f.name.endsWith(".json") }?.forEach { f ->
            try {
                val attr = gson.fromJson(f.readText(), PhotoAttr::class.java)
                if (attr != null && attr.fileName.isNotEmpty()) {
                    cache[key(attr.fileName)] = attr
                }
            } catch (e: Exception) {
                Log.w(TAG, "skip ${f.name}: ${e.message}")
            }
        }
        // Raised even when no file was read.
        _version.value = _version.value + 1
    }

    @Synchronized
    fun get(fileName: String): PhotoAttr {
        return cache[key(fileName)] ?: PhotoAttr(fileName = fileName)
    }

    @Synchronized
    fun put(context: Context, attr: PhotoAttr) {
        val withTime = attr.copy(updatedAt = System.currentTimeMillis())
        cache[key(withTime.fileName)] = withTime
        // A failed write is only logged; the cached record stays.
        try {
            val f = File(dir(context), "${withTime.fileName}.json")
            f.writeText(gson.toJson(withTime))
        } catch (e: Exception) {
            Log.w(TAG, "persist failed: ${e.message}")
        }
        _version.value = _version.value + 1
    }

    /** 标记为已编辑。 */
    @Synchronized
    fun markEdited(context: Context, fileName: String) {
        // An unknown name yields a default MAIN record, which is then stored as edited.
        val cur = get(fileName)
        put(context, cur.copy(edited = true))
    }

    @Synchronized
    fun editedFileNames(): List<String> =
        cache.values.filter { it.edited }.map { it.fileName }.sorted()

    /** 只返回「已编辑过」的主图文件名。 */
    @Synchronized
    fun mainFileNames(): List<String> =
        cache.values.filter { it.role == PhotoRole.MAIN && it.edited }.map { it.fileName }.sorted()
}
