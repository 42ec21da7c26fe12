/*
 * Stores wayline files per task id on disk, with a JSON metadata sidecar and an in-memory cache,
 * and extracts longitude/latitude points from KMZ or KML content. save writes the file and parses
 * its points, then persist fills the cache, writes the JSON and bumps the version flow. get
 * answers from the cache first, then from the sidecar, and otherwise rebuilds the info by parsing
 * the file. The public read and write methods synchronize on the object, so the cache and files
 * change together, while parsing runs on the caller's thread.
 */
package com.fenlerex.plugin.wayline

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import java.util.zip.ZipInputStream

/**
 * 本地航线文件库（KMZ/KML）：按 taskId 落盘 + 持久化元数据 + 提取 waylines.wpml 坐标
 *
 * `get/save/markPushed/remove` 保证原子性；文件路径约定 `<files>/wayline/<taskId>.<ext>`
 */
object WaylineStore {
    private const val DIR = "wayline"
    const val KMZ = "kmz"
    const val KML = "kml"
    val EXTENSIONS = setOf(KMZ, KML)
    private val gson = Gson()
    /**
     * Keyed by taskId; once an entry is present, get returns it without touching disk, and only
     * remove drops it.
     */
    private val cache = HashMap<Int, WaylineInfo>()

    /** 列表刷新版本号，UI 订阅后数据变化（导入/删除/推送）自动重组 */
    private val _version = MutableStateFlow(0)
    val version: StateFlow<Int> = _version.asStateFlow()

    fun dir(context: Context): File {
        // When getExternalFilesDir returns null, for example because shared storage is
        // unavailable, files go under the internal filesDir instead.
        val d = context.getExternalFilesDir(DIR) ?: File(context.filesDir, DIR)
        if (!d.exists()) d.mkdirs()
        return d
    }

    fun kmzFile(context: Context, taskId: Int) = File(dir(context), "$taskId.$KMZ")
    private fun kmlFile(context: Context, taskId: Int) = File(dir(context), "$taskId.$KML")

    /** 按 id 反查本地文件：优先 .kmz，其次 .kml */
    fun file(context: Context, taskId: Int): File? {
        val k = kmzFile(context, taskId)
        if (k.exists()) return k
        val m = kmlFile(context, taskId)
        return if (m.exists()) m else null
    }

    private fun metaFile(context: Context, taskId: Int) = File(dir(context), "$taskId.json")

    /** 取本地航线（含坐标）；航线文件缺失返回 null，元数据缺失时按文件重建 */
    @Synchronized
    fun get(context: Context, taskId: Int): WaylineInfo? {
        cache[taskId]?.let { return it }
        val f = file(context, taskId) ?: return null
        val meta = metaFile(context, taskId)
        // Unreadable or malformed JSON counts as missing, so the info is rebuilt from the wayline
        // file; a rebuilt entry is cached but not written back as JSON.
        val saved = try {
            if (meta.exists()) gson.fromJson(meta.readText(), WaylineInfo::class.java) else null
        } catch (e: Exception) {
            null
        }
        val info = saved ?: WaylineInfo(
            taskId = taskId,
            fileName = f.name,
            points = parse(f),
            source = "local",
            importedAt = f.lastModified(),
            format = f.extension.lowercase(Locale.ROOT),
        )
        cache[taskId] = info
        return info
    }

    /** 保存文件流并提取坐标（同步 IO）；按 displayName 扩展名定格式，取代同 id 旧文件 */
    @Synchronized
    @Throws(IOException::class)
    fun save(context: Context, taskId: Int, input: InputStream, displayName: String, source: String): WaylineInfo {
        // The format comes only from the displayName extension, ignoring case: "route.KML" gives
        // kml, while "route.kmz" or "route" (no dot, so the default is empty) gives kmz.
        val fmt = if (displayName.substringAfterLast('.',"").equals(KML, true)) KML else KMZ
        // Both extensions are deleted because file() prefers .kmz, so a leftover .kmz would hide a
        // newly saved .kml.
        kmzFile(context,taskId).delete(); kmlFile(context,taskId).delete()
        val f = File(dir(context), "$taskId.$fmt")
        // use closes both streams, so the caller's InputStream is consumed and closed here.
        f.outputStream().use { out -> input.use { inp -> inp.copyTo(out) } }
        val info = WaylineInfo(
            taskId = taskId,
            fileName = displayName,
            points = parse(f),
            source = source,
            importedAt = System.currentTimeMillis(),
            format = fmt,
        )
        persist(context, info)
        return info
    }

    /** 标记已推送到遥控器；无缓存时从磁盘回读 */
    @Synchronized
    fun markPushed(context: Context, taskId: Int) {
        // get may rebuild the info from disk; if no wayline file exists, nothing is marked.
        val cur = get(context, taskId) ?: return
        persist(context, cur.copy(pushedAt = System.currentTimeMillis()))
    }

    /** 删除本地航线文件与元数据 */
    @Synchronized
    fun remove(context: Context, taskId: Int) {
        kmzFile(context,taskId).delete(); kmlFile(context,taskId).delete(); metaFile(context, taskId).delete()
        cache.remove(taskId)
        // The version is bumped even when nothing existed to delete, so observers refresh anyway.
        _version.value++
    }

    /**
     * The cache is set before the write, so a failed JSON write is only logged and the info stays
     * visible in this process; after a restart get rebuilds from the file, without pushedAt.
     */
    private fun persist(context: Context, info: WaylineInfo) {
        cache[info.taskId] = info
        try {
            metaFile(context, info.taskId).writeText(gson.toJson(info))
        } catch (e: Exception) {
            Log.w("WaylineStore", "persist: ${e.message}")
        }
        _version.value++
    }

    /** 同步从 KMZ/KML 解出坐标（lng,lat[,alt]）；IO 在调用方所在线程 */
    fun parse(f: File): List<DoubleArray> {
        if (f.extension.equals(KML, true)) {
            return runCatching { parseCoordinates(f.readText()) }
                .onFailure { android.util.Log.w("WaylineStore", "read kml failed: ${it.message}") }
                .getOrDefault(emptyList())
        }
        return parseKmz(f)
    }

    /** 解析 KMZ：定位 waylines.wpml，正则抓 coordinates */
    fun parseKmz(kmz: File): List<DoubleArray> {
        val entries = HashMap<String, String>()
        try {
            ZipInputStream(kmz.inputStream().buffered()).use { zin ->
                var e = zin.nextEntry
                while (e != null) {
                    val name = e.name.lowercase(Locale.ROOT)
                    if (!e.isDirectory && (name.endsWith(".wpml") || name.endsWith(".kml"))) {
                        // The whole entry is read into memory, and the lowercased entry name
                        // becomes the key, so a later entry with the same lowercased name replaces
                        // an earlier one.
                        entries[name] = zin.readBytes().toString(Charsets.UTF_8)
                    }
                    e = zin.nextEntry
                }
            }
        } catch (t: Exception) {
            android.util.Log.w("WaylineStore", "unzip failed: ${t.message}")
            return emptyList()
        }

        // The preferred entry is waylines.wpml, then template.kml, then any matching entry; with
        // none, the result is empty.
        val body = entries.entries.firstOrNull { it.key.endsWith("waylines.wpml") }?.value
            ?: entries.entries.firstOrNull { it.key.endsWith("template.kml") }?.value
            ?: entries.values.firstOrNull()
            ?: return emptyList()

        return parseCoordinates(body)
    }

    /** 从 KML/WPML 文本里提取 Placemark/coordinates，支持坐标顺序 lng,lat[,alt] */
    fun parseCoordinates(xml: String): List<DoubleArray> {
        val out = ArrayList<DoubleArray>()
        val placemark = Regex("<Placemark>(.*?)</Placemark>", RegexOption.DOT_MATCHES_ALL)
        val coord = Regex("<coordinates>(.*?)</coordinates>", RegexOption.DOT_MATCHES_ALL)
        val blocks = placemark.findAll(xml).map { it.groupValues[1] }.toList()
        // With no Placemark blocks, the whole text is searched as one block.
        val source = blocks.ifEmpty { listOf(xml) }
        for (block in source) {
            // Only the first coordinates element in each block is used.
            val text = coord.find(block)?.groupValues?.get(1)?.trim() ?: continue
            // Tokens are split on whitespace, each as "lng,lat[,alt]"; "120.1,30.2,50 0,30" yields
            // only [120.1, 30.2], and any altitude is dropped.
            text.split(Regex("\\s+")).forEach { pair ->
                val parts = pair.split(',')
                if (parts.size >= 2) {
                    val lng = parts[0].trim().toDoubleOrNull()
                    val lat = parts[1].trim().toDoubleOrNull()
                    // A value that fails to parse, or equals exactly 0.0, drops the whole point.
                    if (lng != null && lat != null && lng != 0.0 && lat != 0.0) {
                        out.add(doubleArrayOf(lng, lat))
                    }
                }
            }
        }
        return out
    }
}
