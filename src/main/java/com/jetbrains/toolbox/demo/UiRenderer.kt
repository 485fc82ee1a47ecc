/*
 * Maps each navigation Screen to the composable that draws it, and wraps every screen in a
 * full-size Surface. The navigator calls createScreen and createContainerScreen through the
 * references that ToolboxWindow.create passes to Render. The screens read their data from the
 * window's managers or from their locals.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import components.layout.View
import compose.components.ToolVersionsGrid
import compose.views.EndUserAgreement
import compose.views.KitchenSink
import compose.views.ModalAction
import compose.views.ProposeEnterpriseConfig
import compose.views.ProposeInstall
import compose.views.WhatsNewInCurrentApp
import compose.views.WhatsNewInLatestApp
import compose.views.settings.Settings
import compose.views.settings.ToolboxRequirements
import compose.views.tools.installed.components.InstalledToolSettings
import navigation.Screen
import views.Main
import views.ThirdParty

/**
 * Shows each screen of the window with its content.
 */
internal class UiRenderer(private val window: ToolboxWindow) {
    @Composable
    fun createScreen(screen: Screen) {
        when (screen) {
            // Main collects both the application state and the update status, so it recomposes
            // when either changes.
            Screen.Main -> Main(window.applicationManager.state.collectAsState().value, window.updateManager.status.collectAsState().value)
            is Screen.Settings -> Settings(window.updateManager.status.collectAsState().value, screen.field)
            is Screen.WhatsNew -> WhatsNewInCurrentApp(screen.item.whatsNew!!)
            is Screen.WhatsNewInApp -> WhatsNewInLatestApp()
            is Screen.WhatsNewInTool -> if (screen.channel != null) {
                // With a channel, the view from the installed-tools package is used; without one,
                // the available-tools view is given the item's applicationType instead.
                compose.views.tools.installed.WhatsNew(screen.item, screen.channel)
            } else {
                compose.views.tools.available.WhatsNew(screen.item, screen.item.applicationType)
            }
            is Screen.ToolVersions -> ToolVersionsGrid(screen.applicationType, screen.channel)
            is Screen.InstalledToolSettings -> InstalledToolSettings(screen.idAndChannel)
            Screen.ThirdParty -> ThirdParty()
            is Screen.ProposeInstall -> ProposeInstall(screen.item)
            is Screen.ProposeEnterpriseConfig -> ProposeEnterpriseConfig(screen.config)
            is Screen.ModalAction -> ModalAction(screen.text)
            // Accepting the agreement calls jbPrivacyPolicy.accept, which is the same policy that
            // ToolboxWindow.create checks with isAccepted when it picks the first screen.
            Screen.EndUserAgreement -> EndUserAgreement(window.jbPrivacyPolicy::accept)
            Screen.ToolboxRequirements -> ToolboxRequirements()
            // KitchenSink is wrapped in a View with no content paddings and no scrolling of its
            // own.
            Screen.KitchenSink -> View(contentPaddings = PaddingValues(), contentScrollable = false) { KitchenSink() }
        }
    }

    // Every screen is drawn on the theme's background
    @Composable
    fun createContainerScreen(screen: Screen, content: @Composable () -> Unit) {
        // Fills all the space the navigator gives the screen.
        Surface(Modifier.fillMaxSize(), content = content)
    }
}
