package com.solvivio.app.data

import java.io.File

/**
 * Network response cache. Per key we keep a JSON file (the exact response body)
 * plus a small metadata sidecar holding the fetch timestamp and the payload's
 * scanId.
 */
class Cache(private val dir: File) {
    init { dir.mkdirs() }

    /**
     * Other characters become underscores, so keys like "a/b" and "a?b" share one file.
     */
    private fun file(key: String) = File(dir, key.replace(Regex("[^A-Za-z0-9_.-]"), "_") + ".json")
    private fun meta(key: String) = File(dir, key.replace(Regex("[^A-Za-z0-9_.-]"), "_") + ".meta")

    fun get(key: String): Cached? {
        val f = file(key)
        if (!f.exists()) return null
        val m = meta(key).takeIf { it.exists() }?.readText()?.split("|").orEmpty()
        // Missing or malformed metadata falls back to the file's mtime and a null scanId.
        return Cached(
            json = f.readText(),
            fetchedAt = m.getOrNull(0)?.toLongOrNull() ?: f.lastModified(),
            scanId = m.getOrNull(1)?.toIntOrNull(),
        )
    }

    fun put(key: String, json: String, scanId: Int?) {
        file(key).writeText(json)
        // Written as millis|scanId; a null scanId leaves the second field empty.
        meta(key).writeText("${System.currentTimeMillis()}|${scanId ?: ""}")
    }

    fun clear() {
        dir.listFiles()?.forEach { it.delete() }
    }
}
