/*
 * Keeps one Storage object in memory, read once from storage.json, and writes the whole object
 * back after each change made through update.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.Storage
import com.jetbrains.toolbox.readJson
import com.jetbrains.toolbox.writeJson
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Keeps the [Storage] in a JSON file in the data folder.
 */
class StorageManager(private val file: Path = Paths.get(StandardPaths.getAppLocalDataLocation(), "storage.json")) {
    val storage: Storage = readJson(file) { Storage() }

    /** The last app version whose What's New was shown. */
    var lastShownVersion: String?
        get() = storage.lastShownWhatsNewVersion
        set(value) = update { it.lastShownWhatsNewVersion = value }

    /**
     * Synchronized, so one update's change cannot interleave with another's write.
     * lastShownVersion is saved here too.
     */
    @Synchronized
    fun update(action: (Storage) -> Unit) {
        action(storage)
        writeJson(file, storage)
    }
}
