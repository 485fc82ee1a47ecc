/*
 * Keeps a live measure of the disk space used by the builds kept for rollback and by the download
 * cache. Each change of the manager's state restarts a half-second wait, so a burst of changes
 * leads to a single walk of the folders. Clearing the cache deletes it and measures again at once.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

data class DiskUsage(val oldBuildsBytes: Long = 0, val downloadCacheBytes: Long = 0)

/** Sizes of the builds kept for rollback and of the download cache, measured as the tools change. */
class ApplicationDiskUsage(private val applicationManager: ApplicationManager) {
    private val usage = MutableStateFlow(DiskUsage())
    val diskUsage: StateFlow<DiskUsage> = usage

    init {
        CoroutineScope(Dispatchers.IO).launch {
            applicationManager.state.collectLatest {
                delay(500)
                measure()
            }
        }
    }

    suspend fun clearDownloadCache() = withContext(Dispatchers.IO) {
        applicationManager.downloadCache.deleteRecursively()
        measure()
    }

    private fun measure() {
        // Sums the lengths of regular files only, so a missing folder counts as 0.
        fun size(file: File) = file.walk().filter { it.isFile }.sumOf { it.length() }
        usage.value = DiskUsage(applicationManager.oldBuildFolders().sumOf(::size), size(applicationManager.downloadCache))
    }
}
