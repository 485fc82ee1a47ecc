/*
 * Keeps a proposed organisation config until it is accepted or rejected, and applies an accepted
 * one by writing its dotted names into a JSON tree of the settings. Proposals go out through a
 * Signal. The latest one is also kept as pending, so a listener that subscribes later still
 * receives it. accept and reject both clear pending, and errors while reading or applying are
 * reported through applicationManager.showError.
 */
package com.jetbrains.toolbox.enterprise

import com.fasterxml.jackson.databind.node.ObjectNode
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.Signal
import com.jetbrains.toolbox.Subscription
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.jsonMapper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Organisation configurations proposed from outside the window (the program's arguments); an accepted one
 * is applied to the app's settings.
 */
class EnterpriseConfigManager(private val settingsManager: SettingsManager, private val applicationManager: ApplicationManager) {
    private val proposals = Signal<SignedEnterpriseConfig>()
    /**
     * The latest proposal that has not been answered; a newer proposal replaces it.
     */
    private var pending: SignedEnterpriseConfig? = null

    /**
     * Calls [listener] with each proposed config, first with one proposed before anyone listened (on the next
     * UI event, so that it comes after the window's own first navigation).
     */
    fun proposeConfig(listener: suspend (SignedEnterpriseConfig) -> Unit): Subscription<SignedEnterpriseConfig> =
        proposals.subscribe(listener).also { pending?.let { CoroutineScope(Dispatchers.Main).launch { proposals.emit(it) } } }

    fun propose(config: SignedEnterpriseConfig) {
        pending = config
        // Also emitted at once, so listeners that are already subscribed get it now.
        proposals.emit(config)
    }

    /** Proposes the config in the file [path]; one that cannot be read ends in the alert. */
    fun propose(path: String) = try {
        // Any exception from reading the file, not only I/O errors, goes to the alert, and then
        // nothing is proposed.
        propose(SignedEnterpriseConfig.read(path))
    } catch (e: Exception) {
        applicationManager.showError("Reading $path", e)
    }

    /** Applies [config] to the settings; a value they cannot take ends in the alert, the settings unchanged. */
    fun accept(config: SignedEnterpriseConfig) {
        // pending is cleared before applying, so a config that fails to apply is not offered again
        // to later listeners.
        pending = null
        // The settings copy becomes a tree so that dotted names can address any nested field.
        val tree = jsonMapper.valueToTree<ObjectNode>(settingsManager.getSettingsCopy(true))
        try {
            config.settings.forEach { (name, value) ->
                val path = name.split('.')
                // Example: "update.installAutomatically" walks to the update object, creating it
                // if it is missing, and puts the value under installAutomatically. A name without
                // dots puts its value on the root.
                path.dropLast(1).fold(tree) { node, part -> node.withObject("/$part") }.put(path.last(), value)
            }
            // Converting the tree back checks every value against SelfSettings. setSettingsCopy
            // runs only after all values have been written and converted, so a single failure
            // leaves the settings unchanged.
            settingsManager.setSettingsCopy(jsonMapper.treeToValue(tree, SelfSettings::class.java))
        } catch (e: Exception) {
            applicationManager.showError("Applying ${config.path}", e)
        }
    }

    fun reject(config: SignedEnterpriseConfig) {
        // Rejecting only drops the pending proposal; the settings are not touched.
        pending = null
    }
}
