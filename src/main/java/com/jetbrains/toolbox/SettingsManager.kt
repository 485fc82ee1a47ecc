/*
 * Shares one Jackson mapper for the app's JSON files and keeps the settings in one such file.
 * Every change replaces the whole SelfSettings object: updateSettings mutates a deep copy and
 * passes it to setSettingsCopy. That method saves the file, emits the old and new objects and
 * rebuilds the global i18n when the language changed. Both methods are synchronized, so concurrent
 * updates apply one after another and none is lost.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.i18n.createI18n
import com.jetbrains.toolbox.i18n.i18n
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import navigation.Screen
import org.tinylog.kotlin.Logger
import org.xnap.commons.i18n.I18n
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Unknown properties are ignored so files holding fields this build does not know still load.
 */
internal val jsonMapper = jacksonObjectMapper()
    .enable(SerializationFeature.INDENT_OUTPUT)
    .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)

/** Reads [file], or gives [default] when it is missing or unreadable. */
internal inline fun <reified T> readJson(file: Path, default: () -> T): T = try {
    // Malformed or mistyped JSON also lands in the catch, since Jackson's processing exceptions
    // are IOExceptions, so callers get the default rather than an exception.
    if (Files.exists(file)) jsonMapper.readValue(file.toFile()) else default()
} catch (e: IOException) {
    Logger.error(e) { "Cannot read $file" }
    default()
}

internal fun writeJson(file: Path, value: Any) {
    // Parent folders are created so the first save into a fresh data folder succeeds.
    Files.createDirectories(file.parent)
    jsonMapper.writeValue(file.toFile(), value)
}

/**
 * Keeps the app's [SelfSettings] in a JSON file in the data folder and tells about their changes.
 */
class SettingsManager(private val file: Path = Paths.get(StandardPaths.getAppLocalDataLocation(), "settings.json")) {
    /**
     * Read once at construction; it changes only through setSettingsCopy.
     */
    var settings: SelfSettings = readJson(file) { SelfSettings() }
        private set

    /** Fired with (old, new) settings after every change. */
    val settingsChanged = Signal<Pair<SelfSettings, SelfSettings>>()
    val onLocaleChanged = Signal<I18n>()
    val onOpenSettings = Signal<Screen>()
    val onModalActionProgress = Signal<String>()
    val onModalActionFinished = Signal<Unit>()

    /** Runs the saves of typed values one at a time, in the order they were typed. */
    @OptIn(ExperimentalCoroutinesApi::class)
    val saveDispatcher = Dispatchers.IO.limitedParallelism(1)

    init {
        // The global i18n follows the stored language from construction on.
        i18n = createI18n(settings.ui.language)
    }

    /**
     * The deep copy round-trips through JSON, so it shares no objects with the current settings;
     * the shallow variant is the live object, and mutating it changes settings with no save and no
     * event.
     */
    fun getSettingsCopy(deep: Boolean): SelfSettings =
        if (deep) jsonMapper.readValue(jsonMapper.writeValueAsBytes(settings)) else settings

    @Synchronized
    fun updateSettings(block: (SelfSettings) -> Unit) {
        // The old object is never mutated, so listeners can compare fields: turning autostart on
        // emits a pair whose first has autostart false and whose second has it true.
        setSettingsCopy(getSettingsCopy(true).also(block))
    }

    @Synchronized
    fun setSettingsCopy(new: SelfSettings) {
        val old = settings
        settings = new
        // The file is written before any listener hears of the change.
        writeJson(file, new)
        settingsChanged.emit(old to new)
        // The locale is rebuilt only when the language string differs, and onLocaleChanged fires
        // after settingsChanged.
        if (old.ui.language != new.ui.language) {
            i18n = createI18n(new.ui.language)
            onLocaleChanged.emit(i18n)
        }
    }
}
