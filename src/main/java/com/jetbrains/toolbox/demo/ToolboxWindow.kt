/*
 * Shows, hides and positions the single Compose desktop window of the Toolbox app and wires its
 * keyboard, cursor and focus handling. A call to show() is throttled and handed to the Swing event
 * thread. There, showOnEventThread either reuses the existing AppWindow (moving it to the
 * remembered location or hiding it on a repeated call) or builds a new one through create().
 * Hiding makes the window invisible at once but closes it only after a configurable delay, and a
 * show inside that delay cancels the pending close and reuses the window. Window size and position
 * come from fitWindowIntoScreen, which clamps them to the usable area of the display under a given
 * point or under the mouse.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.desktop.AppFrame
import androidx.compose.desktop.AppManager
import androidx.compose.desktop.AppWindow
import androidx.compose.runtime.saveable.SaveableStateRegistry
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.jetbrains.toolbox.ApplicationDiskUsage
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.ExternalResourceLoader
import com.jetbrains.toolbox.FeedjetManager
import com.jetbrains.toolbox.JBPrivacyPolicy
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.Point
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.ThemeManager
import com.jetbrains.toolbox.UpdateManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventAction
import com.jetbrains.toolbox.analytics.EventGenerator
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.interop.NativeInteropMacOs
import com.jetbrains.toolbox.manager.ProjectsManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.StorageManager
import com.jetbrains.toolbox.platform.setupWindowPlatformSpecific
import compose.ApplicationWindow
import compose.Shortcut
import compose.SnackbarManagerImpl
import compose.jewel.Cursor
import compose.navigation.Hotkey
import compose.navigation.Navigator
import compose.navigation.CheckForUpdates
import compose.navigation.navigateBack
import compose.navigation.NavigateToSettings
import compose.navigation.QuitApp
import java.awt.Color
import java.awt.Dimension
import java.awt.Frame
import java.awt.GraphicsConfiguration
import java.awt.GraphicsEnvironment
import java.awt.Insets
import java.awt.MouseInfo
import java.awt.Rectangle
import java.awt.Toolkit
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.awt.image.BufferedImage
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import javax.swing.SwingUtilities
import jewel.darkTheme
import jewel.lightTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing
import navigation.Screen
import org.tinylog.kotlin.Logger
import unnamed.APP_WINDOW_HEIGHT
import unnamed.APP_WINDOW_HEIGHT_SCREEN_RATIO
import unnamed.APP_WINDOW_WIDTH
import kotlin.coroutines.CoroutineContext

/**
 * Owns the managers the UI needs and acts as its own coroutine scope; lastKnownLocation,
 * lastShowStateChange, focusListener and closeWindowJob are shared between show, hide and create
 * and are meant to be touched on the Swing thread, except for the timestamp and location written
 * directly in show().
 */
class ToolboxWindow(
    private val onWindowShown: () -> Unit,
    private val onWindowHidden: () -> Unit,
    internal val themeManager: ThemeManager,
    internal val applicationManager: ApplicationManager,
    internal val projectsManager: ProjectsManager,
    internal val accountManager: AccountManager,
    internal val updateManager: UpdateManager,
    internal val diskUsage: ApplicationDiskUsage,
    internal val osIntegrationManager: OSIntegrationManager,
    internal val snackbarManager: SnackbarManagerImpl,
    internal val settingsManager: SettingsManager,
    internal val storageManager: StorageManager,
    internal val feedjetManager: FeedjetManager,
    internal val jbPrivacyPolicy: JBPrivacyPolicy,
    internal val resourceLoader: ExternalResourceLoader,
    internal val statisticsManager: StatisticsManager,
    internal val configManager: EnterpriseConfigManager
) : CoroutineScope {

    companion object {
        private val stringMasks = intArrayOf(103, 37, 125, 9, 118, 28, 98)
        private val hideWindowStringMasks = intArrayOf(116, 92, 121, 108, 64, 71, 69)

        // Obfuscated string tables, decoded when the class is loaded
        private val strings: Array<String> = mutableListOf<String>().also {
            // decodeSegment appends one entry per length-prefixed chunk of the data, so these
            // calls only grow the list and never shrink it.
            decodeSegment(it, "", 14, 21, 0x62, stringMasks)
            decodeSegment(it, "", 17, 83, 0x62, stringMasks)
            // Padding guarantees at least 33 entries, so the fixed indexes used below (up to
            // strings[32]) stay within bounds whatever the segments produced.
            while (it.size < 33) it += ""
        }.toTypedArray()

        private val hideWindowStrings: Array<String> = mutableListOf<String>().also {
            decodeSegment(it, "", 21, 57, 0x45, hideWindowStringMasks)
            // Same padding rule for the two hide-path messages read as hideWindowStrings[0] and
            // [1].
            while (it.size < 2) it += ""
        }.toTypedArray()

        // Each chunk is preceded by a char holding its length, except the first one
        private fun decodeSegment(
            target: MutableList<String>,
            data: String,
            firstLength: Int,
            key: Int,
            shortMask: Int,
            masks: IntArray
        ) {
            // Only the first chunk's length comes from the caller; each later length is read from
            // the char just before that chunk, and start skips over it.
            var length = firstLength
            var start = 0
            while (data.isNotEmpty()) {
                target.add(decodeString(data.substring(start, start + length), key, shortMask, masks))
                start += length
                if (start >= data.length) {
                    return
                }
                length = data[start].code
                start++
            }
        }

        /**
         * Each char is XORed with key XOR masks[index % 7], so the seven masks repeat along the
         * text; a one-char text is first XORed with shortMask as well. The result is interned.
         */
        private fun decodeString(text: String, key: Int, shortMask: Int, masks: IntArray): String {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor shortMask).toChar()
            }
            for (index in chars.indices) {
                chars[index] = (chars[index].code xor (key xor masks[index % 7])).toChar()
            }
            return String(chars).intern()
        }

        /**
         * Runs on the Swing thread; the first window known to AppManager is treated as the app's
         * only window.
         */
        private fun showOnEventThread(window: ToolboxWindow, force: Boolean, screen: Screen) {
            val existingWindow = AppManager.windows.firstOrNull()

            if (existingWindow != null) {
                Logger.debug(strings[29])

                // A pending delayed close from hideWindow is cancelled first, so a window hidden
                // within the reuse timeout is shown again rather than closed under the user.
                window.closeWindowJob?.cancel()
                window.closeWindowJob = null

                // Either forced or currently hidden: reposition and show. A plain show while the
                // window is already visible acts as a toggle and hides it instead.
                if (force || !existingWindow.window.isVisible) {
                    // Point.zero means no location was ever remembered, so the window keeps
                    // wherever it was last placed.
                    if (window.lastKnownLocation != Point.zero) {
                        val (size, offset) = window.fitWindowIntoScreen(
                            window.lastKnownLocation
                        )

                        existingWindow.setLocation(offset.x, offset.y)
                        existingWindow.setSize(size.width, size.height)
                    }

                    existingWindow.window.isVisible = true
                    existingWindow.window.toFront()

                    if (existingWindow is AppWindow) {
                        // Platform setup is applied again on every reshow, using the current
                        // window-mode setting.
                        existingWindow.setupWindowPlatformSpecific(window.settingsManager.settings.ui.windowMode)
                    }

                    if (OS.isMac()) {
                        NativeInteropMacOs.allowActivation()
                    }

                    window.onWindowShown()

                } else {
                    window.hideWindow(existingWindow)
                }
            } else {
                if (OS.isMac()) {
                    NativeInteropMacOs.allowActivation()
                }

                // No window exists yet, so one is built. In window mode the shown callback is left
                // to the focus listener created in create().
                window.create(screen)

                if (!window.settingsManager.settings.ui.windowMode) {
                    window.onWindowShown()
                }
            }
        }
    }

    /**
     * Each access builds a fresh Job, so coroutines launched from this scope share no parent job
     * and run on IO unless a dispatcher is passed, as hideWindow does with Swing.
     */
    override val coroutineContext: CoroutineContext
        get() = Job() + Dispatchers.IO

    /**
     * Saveable UI state captured when the window hides on focus loss; create() hands it to a new
     * SaveableStateRegistry so a recreated window restores it.
     */
    internal val savedState = mutableMapOf<String, List<Any?>>()
    internal val uiRenderer = UiRenderer(this)

    private var lastKnownLocation = Point.zero
    private var lastShowStateChange: Long = 0L
    private var focusListener: ToolboxWindowFocusListener? = null
    private var closeWindowJob: Job? = null

    init {
        // Registers onWindowsEmpty as the third AppManager event handler and leaves the first two
        // unset.
        AppManager.setEvents(
            null,
            null,
            onWindowsEmpty
        )
    }

    /**
     * Must run on the Swing thread; showOnEventThread is the caller here.
     */
    fun create(initialScreen: Screen = Screen.Main): AppWindow {
        val (size, offset) = fitWindowIntoScreen(lastKnownLocation)

        val ui = settingsManager.settings.ui

        // A missing or unreadable icon is logged and the window is built without one instead of
        // failing.
        val icon: BufferedImage? = try {
            Thread.currentThread().contextClassLoader.getResourceAsStream(strings[5]).use { ImageIO.read(it) }
        } catch (throwable: Throwable) {
            Logger.error(throwable)
            null
        }

        val appWindow = AppWindow(
            strings[8],
            size,
            offset,
            centered = false,
            icon = icon,
            undecorated = !OS.isMac() && !ui.windowMode,
            resizable = false
        )

        // The AWT background matches the theme so the frame does not flash another colour before
        // Compose draws.
        val backgroundColor = if (themeManager.isDarkTheme()) darkTheme.background else lightTheme.background
        appWindow.window.background = Color(
            backgroundColor.red, backgroundColor.green, backgroundColor.blue, backgroundColor.alpha
        )

        val registry = SaveableStateRegistry(savedState, CanBeSaved)

        // Losing focus hides the window, stamps lastShowStateChange (which feeds the Windows
        // throttle in show) and saves UI state into savedState.
        focusListener = ToolboxWindowFocusListener(
            ui.windowMode,
            onWindowShown = onWindowShown,
            onWindowHidden = {
                hideWindow(appWindow)
                lastShowStateChange = System.currentTimeMillis()

                savedState.putAll(registry.performSave())
            }
        )

        appWindow.window.addWindowFocusListener(focusListener)
        appWindow.window.addWindowListener(object : WindowAdapter() {
            override fun windowClosing(event: WindowEvent?) {
                hideWindow(appWindow)
            }
        })

        appWindow.window.isAutoRequestFocus = true
        // pack() realizes the native frame before show; location and size are then set again
        // afterwards so the computed placement is the one that sticks.
        appWindow.window.pack()

        // On mac the platform setup runs before show as well as after it; other systems get it
        // only after.
        if (OS.isMac()) {
            appWindow.setupWindowPlatformSpecific(ui.windowMode)
        }

        val composeAppWindow = ComposeApplicationWindow(appWindow, focusListener)

        appWindow.show(content = create(registry, initialScreen, composeAppWindow))

        appWindow.window.location = java.awt.Point(offset.x, offset.y)
        appWindow.window.size = Dimension(size.width, size.height)

        appWindow.window.toFront()
        appWindow.setupWindowPlatformSpecific(ui.windowMode)

        Logger.info(strings[2] + appWindow.window.renderApi)
        return appWindow
    }

    /**
     * Adapts an AppWindow to ApplicationWindow for the UI code. After the frame starts closing,
     * _appWindow is null and window and handle must no longer be read.
     */
    class ComposeApplicationWindow(
        appWindow: AppWindow,
        private val focusListener: ToolboxWindowFocusListener?
    ) : ApplicationWindow {
        private var _appWindow: AppWindow? = appWindow

        override val window: Frame
            get() = _appWindow!!.window

        override val handle: Long
            get() = _appWindow!!.window.windowHandle

        /**
         * Holds the token of the latest setCursor call; revertCursor resets the cursor only if its
         * token is still current. Example: setCursor(a, 1), setCursor(b, 2), revertCursor(1) does
         * nothing, then revertCursor(2) restores the default.
         */
        private val cursorChangeToken = AtomicInteger(0)

        override val defaultKeyAction = mutableMapOf<KeyEventType, (KeyEvent) -> Boolean>()

        override fun setCursor(cursor: Cursor, token: Int) {
            val newCursor = java.awt.Cursor.getPredefinedCursor(cursor.type)
            if (window.cursor != newCursor) {
                window.cursor = newCursor
            }

            cursorChangeToken.set(token)
        }

        override fun revertCursor(token: Int) {
            if (cursorChangeToken.compareAndSet(token, 0)) {
                window.cursor = java.awt.Cursor.getDefaultCursor()
            }
        }

        /**
         * The focus listener is detached while the action runs, so focus moving to something the
         * action opens is not taken as a reason to hide the window.
         */
        override fun preventWindowFocusLoss(action: () -> Unit) {
            val focusListener = focusListener
            if (focusListener != null) {
                window.removeWindowFocusListener(focusListener)

                action()

                if (OS.isWindows()) {
                    // Delay refocus event on Windows
                    GlobalScope.launch(Dispatchers.Swing) {
                        delay(200)
                        window.addWindowFocusListener(focusListener)
                    }
                    return
                }

                window.addWindowFocusListener(focusListener)
                return
            }

            action()
        }

        override fun addShortcut(hotkey: Hotkey, onPreviewEvent: Boolean, action: () -> Unit): Shortcut {
            val shortcut = Shortcut(hotkey, onPreviewEvent, action)
            shortcuts.add(shortcut)
            return shortcut
        }

        override fun removeShortcut(shortcut: Shortcut) {
            shortcuts.remove(shortcut)
        }

        private val shortcuts = mutableListOf<Shortcut>()

        init {
            // The preview handler runs before Compose sees a key. On KeyDown the first matching
            // shortcut in registration order is run and consumes the key only if it was registered
            // for the preview phase.
            appWindow.keyboard.onPreviewKeyEvent = { event ->
                val eventType = event.type

                if (eventType == KeyEventType.KeyDown) {
                    val shortcut = shortcuts.find { it.hotkey.matches(event) }

                    if (shortcut != null && shortcut.onPreviewEvent) {
                        shortcut.action()
                        true
                    } else {
                        false
                    }
                } else {
                    // A typed control character (Esc, Enter, or one typed with a Ctrl/Cmd shortcut) is not text
                    Character.isISOControl(event.utf16CodePoint)
                }
            }

            // The normal handler runs non-preview shortcuts on KeyDown. Otherwise it falls back to
            // defaultKeyAction for that event type and reports the key as unhandled when none is
            // set.
            appWindow.keyboard.onKeyEvent = { event ->
                val eventType = event.type

                val shortcut = if (eventType == KeyEventType.KeyDown) {
                    shortcuts.find { it.hotkey.matches(event) }
                } else {
                    null
                }

                when {
                    // Because find returns the first match, a preview shortcut listed earlier with
                    // the same hotkey hides any later non-preview one.
                    shortcut != null && !shortcut.onPreviewEvent -> {
                        shortcut.action()
                        true
                    }

                    else -> {
                        defaultKeyAction[eventType]?.invoke(event) ?: false
                    }
                }
            }

            // On closing, the shortcuts, key handlers and this listener are dropped and the
            // AppWindow reference is cleared, so the frame is not kept alive through this object.
            appWindow.window.addWindowListener(object : WindowAdapter() {
                override fun windowClosing(e: WindowEvent) {
                    shortcuts.clear()
                    appWindow.keyboard.onPreviewKeyEvent = null
                    appWindow.keyboard.onKeyEvent = null
                    appWindow.window.removeWindowListener(this)
                    _appWindow = null
                }
            })
        }

    }

    /**
     * Returns null when the pointer position is unavailable, for example with no mouse or a
     * headless environment, or when the lookup throws.
     */
    private fun getMouseLocation(): Point? {
        return try {
            val pointerInfo = MouseInfo.getPointerInfo()
            val location = pointerInfo?.location

            location?.let {
                Point(it.x, it.y)
            }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Width is fixed; height is the display height times the ratio, capped at APP_WINDOW_HEIGHT,
     * and falls back to APP_WINDOW_HEIGHT when no display is found. The location is clamped so the
     * whole window fits inside the display minus its insets.
     */
    private fun fitWindowIntoScreen(point: Point): Pair<IntSize, IntOffset> {
        val (displayBounds, screenInsets) = when (point) {
            Point.zero -> {
                val mouseLocation = getMouseLocation() ?: Point.zero
                getDisplaySize(mouseLocation)
            }

            else -> getDisplaySize(point)
        }

        val width = APP_WINDOW_WIDTH
        val height = displayBounds?.let { minOf((it.height * APP_WINDOW_HEIGHT_SCREEN_RATIO).toInt(), APP_WINDOW_HEIGHT) } ?: APP_WINDOW_HEIGHT
        val size = IntSize(width, height)

        // Without a remembered point, the window starts at the display's bottom-right corner on
        // Windows and at its top-right corner elsewhere, before clamping.
        val initialLocation = if (point != Point.zero || displayBounds == null) {
            point
        } else {
            when {
                OS.isWindows() -> Point(
                    displayBounds.x + displayBounds.width,
                    displayBounds.y + displayBounds.height,
                )

                else -> Point(displayBounds.x + displayBounds.width, displayBounds.y)
            }
        }

        // Example: for a 1920x1080 display at 0,0 with a 40-pixel bottom inset and a 400x700
        // window, the Windows start (1920,1080) becomes x = 1920 - 400 = 1520 and y = 1080 - 40 -
        // 700 = 340.
        val correctedPoint = if (displayBounds != null) {
            IntOffset(
                initialLocation.x.coerceIn(
                    displayBounds.x + screenInsets.left,
                    displayBounds.x + displayBounds.width - screenInsets.right - size.width
                ),
                initialLocation.y.coerceIn(
                    displayBounds.y + screenInsets.top,
                    displayBounds.y + displayBounds.height - screenInsets.bottom - size.height
                )
            )
        } else IntOffset(point.x, point.y)

        Logger.info("${strings[7]}$size${strings[25]}$point${strings[32]}$correctedPoint")

        return size to correctedPoint
    }

    /**
     * The parameterless form always forces, so it bypasses the Windows throttle and never toggles
     * the window closed.
     */
    fun show(screen: Screen = Screen.Main) = show(Point.zero, screen, true)

    fun show(
        location: Point = Point.zero,
        initialScreen: Screen = Screen.Main,
        force: Boolean = false
    ) {

        val now = System.currentTimeMillis()
        val diff = now - lastShowStateChange

        // On Windows, a non-forced show within 250 ms of the last show or focus-loss hide is
        // dropped, so a click that first hides the window by taking its focus does not reopen it
        // right away.
        if (OS.isWindows() && diff < 250 && !force) {
            Logger.info("${strings[15]}$diff${strings[22]}")
            return
        }

        lastShowStateChange = now

        // A nonzero location replaces the remembered one; Point.zero keeps the previous value.
        if (location != Point.zero) {
            lastKnownLocation = location
        }

        SwingUtilities.invokeLater {
            showOnEventThread(this, force, initialScreen)
        }
    }

    /**
     * Returns early when the window is already hidden, so repeated hides do not reschedule the
     * close.
     */
    private fun hideWindow(window: AppFrame) {
        if (!window.window.isVisible) {
            return
        }

        closeWindowJob?.cancel()
        // The close waits reuseWindowTimeoutMillis (negative values count as 0) on the Swing
        // thread. A show in the meantime cancels this job and reuses the window.
        closeWindowJob = launch(Dispatchers.Swing) {
            delay(settingsManager.settings.internal.reuseWindowTimeoutMillis.coerceAtLeast(0))
            Logger.debug(hideWindowStrings[0])

            try {
                window.close()
            } catch (throwable: Throwable) {
                Logger.error(throwable, hideWindowStrings[1])
            }

            // After the close the focus listener is detached and cleared; create() installs a new
            // one for the next window.
            if (focusListener != null) {
                try {
                    window.window.removeWindowFocusListener(focusListener)
                } catch (_: Throwable) {}
                focusListener = null
            }

            closeWindowJob = null
        }

        // The window disappears immediately; only closing it is delayed.
        window.window.isVisible = false
        Logger.debug(strings[24] + AppManager.windows.size)

        onWindowHidden()
    }

    /**
     * Registers four shortcuts on the given window: back navigation in the non-preview phase,
     * settings (recorded as a hotkey event), an update check launched in this scope, and quit.
     */
    internal fun ApplicationShortcuts(
        window: ApplicationWindow,
        navigator: Navigator,
        applicationManager: ApplicationManager
    ) {
        window.addShortcut(
            navigateBack,
            false,
            navigateBackAction(navigator, this, window)
        )

        window.addShortcut(NavigateToSettings) {
            statisticsManager.event(Counters.UI.SelfSettings, EventAction.Open + EventGenerator.Hotkey)
            navigator.navigate(Screen.Settings())
        }

        window.addShortcut(CheckForUpdates) {
            launch {
                runUpdateCheck(applicationManager)
            }
        }

        window.addShortcut(QuitApp, action = quitAppAction)
    }

    /**
     * Formats a configuration as its device id and bounds for the display log line.
     */
    private val configurationLabel: GraphicsConfiguration.() -> String = {
        "${device.iDstring} -> ${bounds.x} ${bounds.y} ${bounds.width} ${bounds.height}"
    }

    /**
     * Collects every configuration of every screen device and picks the first one whose bounds
     * contain the point, falling back to the first configuration listed. The insets come from the
     * toolkit for that same configuration.
     */
    private fun getDisplaySize(atPoint: Point): Pair<Rectangle?, Insets> {
        val graphicsEnvironment = GraphicsEnvironment.getLocalGraphicsEnvironment()
        val displays = graphicsEnvironment.screenDevices

        val validBounds = mutableListOf<GraphicsConfiguration>()

        for (screen in displays) {
            val configs = screen.configurations
            validBounds.addAll(configs)
        }

        Logger.info(strings[21] + validBounds.joinToString(transform = configurationLabel))

        val selectedDevice = validBounds.find {
            it.bounds.contains(atPoint.x, atPoint.y)
        } ?: validBounds.first()

        val bounds = selectedDevice.bounds
        val screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(selectedDevice)

        Logger.info("${strings[6]}$bounds${strings[14]}$screenInsets${strings[10]}$atPoint")

        return bounds to screenInsets
    }
}
