/*
 * Builds the window's composable content. It picks the first screen, creates a navigator, and
 * links the managers' signals to navigation and to Compose state. It then provides every manager
 * through the composition locals and draws the theme, scaffold, current screen, update bar,
 * dialogs and alert. Data flows into Compose from the managers' state flows and signals, and user
 * actions flow back as manager calls. The settings held here are a copy: it is replaced whenever
 * the settings or the locale change, and it is written back when the update bar is answered.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.foundation.layout.Box
import androidx.compose.material.Scaffold
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.LocalSaveableStateRegistry
import androidx.compose.runtime.saveable.SaveableStateRegistry
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import compose.ApplicationWindow
import compose.appSettings
import compose.jewel.TooltipHost
import jewel.JewelTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import navigation.NavigatorImpl
import navigation.Screen
import navigation.localNavigator
import unnamed.DisposableSignalSubscription

internal fun ToolboxWindow.create(
    saveableStateRegistry: SaveableStateRegistry,
    initialScreen: Screen,
    composeApplicationWindow: ApplicationWindow
) = @Composable {
    // Provided first, so the rememberSaveable calls below store their values in the caller's
    // registry.
    CompositionLocalProvider(LocalSaveableStateRegistry provides saveableStateRegistry) {
        // The end user agreement has to be accepted before any other screen is shown.
        val initialScreen = if (jbPrivacyPolicy.isAccepted()) initialScreen else Screen.EndUserAgreement
        // Created once and kept by rememberSaveable. Each tab change is written to storageManager
        // as selectedMainPageTab.
        val navigator = rememberSaveable { NavigatorImpl(initialScreen, storageManager, onAfterTabChange = { tab -> storageManager.update { it.selectedMainPageTab = tab } }) }
        // If the navigator kept by rememberSaveable is on another screen than the computed first
        // one, it is moved there. Because initialScreen is the key, the effect runs again whenever
        // that value changes.
        LaunchedEffect(initialScreen) {
            if (initialScreen != navigator.current.value) {
                navigator.navigate(initialScreen)
            }
        }

        val model by applicationManager.state.collectAsState()
        // A copy of the settings rather than the live object, taken once. The subscriptions below
        // replace it, and the update bar edits it before it is saved.
        val settings = remember { mutableStateOf(settingsManager.getSettingsCopy(true)) }
        // Held in state so that a locale change recomposes everything that reads localI18n.
        val i18n = remember { mutableStateOf(com.jetbrains.toolbox.i18n.i18n) }

        // Navigation requests from the application manager go straight to the navigator.
        DisposableSignalSubscription {
            applicationManager.onNavigate.subscribe { screen -> navigator.navigate(screen) }
        }

        DisposableSignalSubscription {
            applicationManager.onNavigateBack.subscribe { navigator.back() }
        }

        DisposableSignalSubscription {
            applicationManager.onNavigateToRoot.subscribe { navigator.popToRoot() }
        }

        DisposableSignalSubscription {
            settingsManager.onOpenSettings.subscribe { screen -> navigator.navigate(screen) }
        }

        DisposableSignalSubscription {
            applicationManager.onApplicationInfoChanged.subscribe { navigator.refresh() }
        }

        DisposableSignalSubscription {
            // Any settings change replaces the copy with a fresh one, which drops edits the update
            // bar made to the old copy but has not yet saved.
            settingsManager.settingsChanged.subscribe { settings.value = settingsManager.getSettingsCopy(true) }
        }

        // The modal action effects are subscribed on every screen, the agreement included.
        DisposableSignalSubscription(ModalActionEffect(this@create, navigator))
        DisposableSignalSubscription(ModalActionFinishedEffect(this@create, navigator))
        // This check runs at composition, so the config and install proposals start being listened
        // to on the first composition after the navigator leaves the agreement.
        if (navigator.current.value != Screen.EndUserAgreement) {
            DisposableSignalSubscription(ProposeConfigEffect(this@create, navigator))
            DisposableSignalSubscription(ProposeInstallEffect(this@create, navigator))
        }

        DisposableSignalSubscription {
            // The new catalogue and a fresh settings copy are set together, so the next
            // composition sees both.
            settingsManager.onLocaleChanged.subscribe { locale ->
                i18n.value = locale
                settings.value = settingsManager.getSettingsCopy(true)
            }
        }

        val updateInfo = updateManager.status.collectAsState()

        // The shortcuts are set up inside remember, so only once while this composition lasts, and
        // not while the agreement is shown.
        if (navigator.current.value != Screen.EndUserAgreement) remember { this@create.ApplicationShortcuts(composeApplicationWindow, navigator, applicationManager) }

        val scaffoldState = rememberScaffoldState(
            snackbarHostState = rememberSaveable { SnackbarHostState() }
        )

        // Runs on every recomposition, each time with the same host state that rememberSaveable
        // keeps.
        snackbarManager.connect(scaffoldState.snackbarHostState)

        DisposableSignalSubscription {
            applicationManager.onReset.subscribe { navigator.clear() }
        }

        // Everything below reads the managers from these locals. i18n and settings are passed as
        // the current values of their states, so screens see new values after the subscriptions
        // above change them.
        CompositionLocalProvider(
            LocalApplicationWindow provides composeApplicationWindow,
            localApplicationManager provides applicationManager,
            localProjectsManager provides projectsManager,
            LocalAccountManager provides accountManager,
            LocalOsIntegration provides osIntegrationManager,
            localSettingsManager provides settingsManager,
            localStorageManager provides storageManager,
            localUpdateManager provides updateManager,
            LocalDiskUsage provides diskUsage,
            localFeedjetManager provides feedjetManager,
            LocalThemeManager provides themeManager,
            localI18n provides i18n.value,
            LocalSnackbarManager provides snackbarManager,
            LocalExternalResourceLoader provides resourceLoader,
            localStatisticsManager provides statisticsManager,
            LocalEnterpriseConfigManager provides configManager,
            localNavigator provides navigator,
            appSettings provides settings.value,
        ) {
        // isDarkTheme() is read on each composition of this block.
        JewelTheme(themeManager.isDarkTheme()) { TooltipHost {
            // The transparent background leaves the colour to the Surface that
            // createContainerScreen puts around each screen.
            Scaffold(
                scaffoldState = scaffoldState,
                snackbarHost = WindowSnackbarHost.host,
                backgroundColor = Color.Transparent,
            ) {
                Box {
                    // Each screen is drawn by uiRenderer.createScreen inside
                    // uiRenderer.createContainerScreen.
                    navigator.Render(
                        screenFactory = uiRenderer::createScreen,
                        parentScreenFactory = uiRenderer::createContainerScreen,
                    )
                    // The bar is considered only while updateManager has a status. Both answers
                    // save the settings copy first, so a changed automatic-install choice is kept
                    // whichever button is pressed.
                    updateInfo.value?.let { updateInfo ->
                        TopLevelAlerts(
                            i18n = i18n.value,
                            timeFormatter = environmentDataFormatter,
                            onInstallUpdate = {
                                settingsManager.setSettingsCopy(settings.value)
                                updateManager.installUpdate()
                            },
                            onHideUpdateFor = {
                                settingsManager.setSettingsCopy(settings.value)
                                updateManager.hideUpdateFor(it)
                            },
                            updateState = model.updateState,
                            updateInfo = updateInfo,
                            settings = settings.value
                        )
                    }
                }
            }

            // Drawn after the scaffold and outside it, so the dialogs cover the screen.
            Dialogs(
                dialogs = model.dialogs,
                selfUpdateState = model.updateState,
                theme = { themeManager.isDarkTheme() },
                closeNonFloatingDialogs = {}
            )

            // The time in milliseconds an alert must exist before it is drawn.
            val delayedAlertDebounceTime = 500
            model.alert?.let { alert ->
                val alertCreatedTime = remember { System.currentTimeMillis() }
                val coroutineScope = rememberCoroutineScope()
                var canShowAlert by remember { mutableStateOf(false) }
                if (!canShowAlert && (System.currentTimeMillis() - alertCreatedTime) < delayedAlertDebounceTime) {
                    coroutineScope.launch {
                        // suppress bounce
                        delay(delayedAlertDebounceTime.toLong())
                        canShowAlert = true
                    }
                } else {
                    Alert(
                        alert,
                        i18n.value,
                    )
                }
            }
        } }
        }
    }
}
