/*
 * Starts the app: it configures logging, builds the managers, hands them all to one ToolboxWindow,
 * applies the program's arguments, sets up the tray icons and shows the window. The managers are
 * built in dependency order and share single instances of SettingsManager, StorageManager,
 * ApplicationManager and UIApiConnector. The composition locals declared here are how screens
 * reach those same instances once ToolboxWindow.create provides them. None of them has a usable
 * default, so reading one outside that provider fails with an error instead of giving a fallback.
 */
@file:JvmName("MainKt")

package com.jetbrains.toolbox.demo

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import com.jetbrains.toolbox.ApplicationDiskUsage
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.ExternalResourceLoader
import com.jetbrains.toolbox.FeedjetManager
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.ThemeManager
import com.jetbrains.toolbox.UpdateManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.manager.ProjectsManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.StorageManager
import compose.ApplicationWindow
import org.xnap.commons.i18n.I18n
import com.jetbrains.toolbox.JBPrivacyPolicy
import com.jetbrains.toolbox.Point
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.ThemeManagerImpl
import com.jetbrains.toolbox.applyProgramArguments
import compose.SnackbarManagerImpl
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.interop.NativeInteropMacOs
import com.jetbrains.toolbox.interop.NativeInteropWin32
import unnamed.NativeCallbackHolder
import unnamed.TrayIcon
import unnamed.UIApiConnector
import java.awt.Color
import java.awt.MouseInfo
import java.awt.SystemTray
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.image.BufferedImage

// Restores a scrambled message: a single char is first XORed with the table's last entry,
// then every char is XORed with the key and the table entry for its position.
private fun decodeMessage(key: Int, table: IntArray, encoded: String): String {
    val chars = encoded.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor table[6]).toChar()
    }
    for (index in chars.indices) {
        chars[index] = (chars[index].code xor (key xor table[index % 7])).toChar()
    }
    return String(chars).intern()
}

/**
 * Read as LocalApplicationWindow.current inside the window's content. Like every local below, it
 * only works beneath the CompositionLocalProvider in ToolboxWindow.create.
 */
val LocalApplicationWindow: ProvidableCompositionLocal<ApplicationWindow> = compositionLocalOf<ApplicationWindow> {
    error(decodeMessage(18, intArrayOf(39, 83, 46, 112, 86, 70, 95), ""))
}

val localApplicationManager: ProvidableCompositionLocal<ApplicationManager> = compositionLocalOf<ApplicationManager> {
    error(decodeMessage(83, intArrayOf(62, 66, 106, 25, 45, 125, 54), ""))
}

val localProjectsManager: ProvidableCompositionLocal<ProjectsManager> = compositionLocalOf<ProjectsManager> {
    error(decodeMessage(47, intArrayOf(81, 41, 84, 73, 11, 95, 113), ""))
}

val LocalAccountManager: ProvidableCompositionLocal<AccountManager> = compositionLocalOf<AccountManager> {
    error(decodeMessage(81, intArrayOf(42, 37, 105, 45, 70, 54, 127), ""))
}

val LocalOsIntegration: ProvidableCompositionLocal<OSIntegrationManager> = compositionLocalOf<OSIntegrationManager> {
    error(decodeMessage(83, intArrayOf(42, 76, 12, 66, 67, 12, 83), ""))
}

val localSettingsManager: ProvidableCompositionLocal<SettingsManager> = compositionLocalOf<SettingsManager> {
    error(decodeMessage(30, intArrayOf(71, 58, 109, 106, 29, 83, 64), ""))
}

val localStorageManager: ProvidableCompositionLocal<StorageManager> = compositionLocalOf<StorageManager> {
    error(decodeMessage(67, intArrayOf(123, 66, 118, 7, 27, 100, 55), ""))
}

val localUpdateManager: ProvidableCompositionLocal<UpdateManager> = compositionLocalOf<UpdateManager> {
    error(decodeMessage(113, intArrayOf(77, 39, 90, 57, 25, 107, 41), ""))
}

val LocalDiskUsage: ProvidableCompositionLocal<ApplicationDiskUsage> = compositionLocalOf<ApplicationDiskUsage> {
    error(decodeMessage(25, intArrayOf(42, 8, 71, 34, 70, 49, 41), ""))
}

val localFeedjetManager: ProvidableCompositionLocal<FeedjetManager> = compositionLocalOf<FeedjetManager> {
    error(decodeMessage(51, intArrayOf(88, 97, 4, 4, 54, 112, 87), ""))
}

val LocalThemeManager: ProvidableCompositionLocal<ThemeManager> = compositionLocalOf<ThemeManager> {
    error(decodeMessage(95, intArrayOf(81, 33, 26, 3, 102, 52, 94), ""))
}

/**
 * The provider passes the current value of a state here, so after a locale change the readers
 * recompose with the new catalogue.
 */
val localI18n: ProvidableCompositionLocal<I18n> = compositionLocalOf<I18n> {
    error(decodeMessage(60, intArrayOf(20, 3, 21, 124, 43, 96, 65), ""))
}

val LocalSnackbarManager: ProvidableCompositionLocal<SnackbarManager> = compositionLocalOf<SnackbarManager> {
    error(decodeMessage(111, intArrayOf(20, 50, 56, 57, 54, 120, 89), ""))
}

val LocalExternalResourceLoader: ProvidableCompositionLocal<ExternalResourceLoader> = compositionLocalOf<ExternalResourceLoader> {
    error(decodeMessage(65, intArrayOf(62, 108, 43, 76, 14, 106, 49), ""))
}

val localStatisticsManager: ProvidableCompositionLocal<StatisticsManager> = compositionLocalOf<StatisticsManager> {
    error(decodeMessage(51, intArrayOf(108, 50, 111, 94, 10, 116, 96), ""))
}

/**
 * Gives screens the same configManager that the program's arguments propose configs to.
 */
val LocalEnterpriseConfigManager: ProvidableCompositionLocal<EnterpriseConfigManager> = compositionLocalOf<EnterpriseConfigManager> {
    error(decodeMessage(127, intArrayOf(56, 22, 125, 101, 19, 112, 14), ""))
}

fun main(args: Array<String>) {
    // Configured first, so that anything logged while the managers below are built already goes to
    // the configured output.
    StandardPaths.configureLogging()
    val settingsManager = SettingsManager()
    val storageManager = StorageManager()
    // One connector is shared: the application manager gets it, the window's show and hide
    // callbacks set its isWindowShown flag, and both tray icons use it.
    val connector = UIApiConnector()
    // The privacy policy is built on the shared storageManager, and ToolboxWindow.create checks it
    // to decide whether the agreement screen comes first.
    val jbPrivacyPolicy = JBPrivacyPolicy(storageManager)
    val applicationManager = ApplicationManager(settingsManager, jbPrivacyPolicy, connector)
    val feedjetManager = FeedjetManager(applicationManager)
    // configManager has to exist before applyProgramArguments below, which receives it together
    // with feedjetManager.
    val configManager = EnterpriseConfigManager(settingsManager, applicationManager)
    val themeManager = ThemeManagerImpl(settingsManager)
    // The theme callback goes through NativeCallbackHolder.hold, and the held value is given to
    // both native observers; both calls are made on every platform.
    NativeCallbackHolder.hold(themeManager.nativeThemeCallback).let { NativeInteropMacOs.observeTheme(it); NativeInteropWin32.observeTheme(it) }
    // Every manager the screens use is created here once and passed in. The onWindowShown and
    // onWindowHidden callbacks keep connector.isWindowShown in step with the window.
    val window = ToolboxWindow(
        onWindowShown = { connector.isWindowShown = true },
        onWindowHidden = { connector.isWindowShown = false },
        themeManager = themeManager,
        applicationManager = applicationManager,
        projectsManager = ProjectsManager(applicationManager, settingsManager),
        accountManager = AccountManager(),
        updateManager = UpdateManager(applicationManager, settingsManager),
        diskUsage = ApplicationDiskUsage(applicationManager),
        osIntegrationManager = OSIntegrationManager(settingsManager),
        snackbarManager = SnackbarManagerImpl(),
        settingsManager = settingsManager,
        storageManager = storageManager,
        feedjetManager = feedjetManager,
        jbPrivacyPolicy = jbPrivacyPolicy,
        resourceLoader = ExternalResourceLoader(settingsManager),
        statisticsManager = StatisticsManager(),
        configManager = configManager
    )
    // Runs after the window and its managers exist. A config proposed to configManager at this
    // point is kept as pending until a listener subscribes.
    applyProgramArguments(args, configManager, feedjetManager)
    // The callback opens the window at the mouse pointer, converting the AWT point into the app's
    // own Point.
    TrayIcon(connector, "") { window.show(MouseInfo.getPointerInfo().location.let { Point(it.x, it.y) }) }
    // A second, AWT tray icon is added only when OS.isWindows() is false and the system tray is
    // supported.
    if (!OS.isWindows() && SystemTray.isSupported()) {
        // Placeholder art: one solid circle
        val image = BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB)
        // The graphics context is disposed right after drawing. The oval spans the full 16 by 16
        // image.
        image.createGraphics().apply { color = Color(0x3574F0); fillOval(0, 0, 16, 16); dispose() }
        SystemTray.getSystemTray().add(java.awt.TrayIcon(image).apply {
            // Lets the tray scale the 16-pixel image to whatever size it uses.
            isImageAutoSize = true
            // Notifications from the connector appear as tray messages with an empty caption and
            // no message type.
            connector.onShowNotification { displayMessage("", it, java.awt.TrayIcon.MessageType.NONE) }
            addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) {
                    // Only a left click opens the window, at the click's screen position; other
                    // buttons are ignored.
                    if (e.button == MouseEvent.BUTTON1) window.show(Point(e.xOnScreen, e.yOnScreen))
                }
            })
        })
    }
    // Shows the window once at start-up without a position, unlike the tray paths above, which
    // pass the pointer or click position.
    window.show()
}
