/*
 * Loads the images of What's New pages, either by decoding a data URL or by reading a URL through
 * the settings' proxy, and caches their bytes. Sessions are counted, and the cache empties when
 * the last session ends.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

/** Fetches the images of What's New pages (HTTP through the settings' proxy, or data URLs), cached while a page shows. */
class ExternalResourceLoader(private val settingsManager: SettingsManager) {
    private val cache = ConcurrentHashMap<String, ByteArray>()
    private var sessions = 0

    @Synchronized
    fun startSession() {
        sessions++
    }

    @Synchronized
    fun endSession() {
        // An extra endSession cannot push the count below zero: it resets to zero and clears the
        // cache.
        if (--sessions <= 0) {
            sessions = 0
            cache.clear()
        }
    }

    /** The resource's bytes, empty when it cannot be had. */
    suspend fun load(src: String): ByteArray = cache[src] ?: withContext(Dispatchers.IO) {
        try {
            // For a data URL, everything after the first comma is decoded as Base64.
            if (src.startsWith("data:")) Base64.getDecoder().decode(src.substringAfter(','))
            else openConnection(settingsManager.settings.proxy, src).getInputStream().use { it.readBytes() }
        } catch (e: Exception) {
            Logger.warn(e) { "Cannot load $src" }
            ByteArray(0)
        }
    }.also { if (it.isNotEmpty()) cache[src] = it }
}
