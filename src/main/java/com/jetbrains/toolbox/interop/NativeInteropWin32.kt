/*
 * Wraps shell32, user32 and the registry for Windows-only features, and every public method
 * returns early elsewhere. addTrayIcon runs a hidden window with its own message loop on a daemon
 * thread. It hands back a native copy of the icon's NOTIFYICONDATAW, which showNotification reads
 * again to change the same icon. observeTheme waits on registry change notices on its own thread.
 * selectFolder fills a BROWSEINFOW by hand in native memory.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.OS
import com.sun.jna.CallbackReference
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.WString
import com.sun.jna.platform.win32.Advapi32
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.Ole32
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinError
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.platform.win32.WinReg
import com.sun.jna.platform.win32.WinUser
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions
import unnamed.NativeCallbackHolder
import java.util.concurrent.CompletableFuture
import kotlin.concurrent.thread

/**
 * Windows shell calls (JNA): the tray icon and its notifications, the folder picker, the theme; nothing on other systems.
 */
object NativeInteropWin32 {
    /**
     * JNA lays the fields out in this order, mirroring NOTIFYICONDATAW up to dwInfoFlags. uVersion
     * sits in the slot the shell shares with the balloon timeout.
     */
    @Structure.FieldOrder(
        "cbSize", "hWnd", "uID", "uFlags", "uCallbackMessage", "hIcon", "szTip", "dwState", "dwStateMask",
        "szInfo", "uVersion", "szInfoTitle", "dwInfoFlags"
    )
    /**
     * Given a pointer, the struct uses that memory and loads its fields from it; showNotification
     * relies on this.
     */
    class NotifyIconData(p: Pointer? = null) : Structure(p) {
        @JvmField var cbSize = 0
        @JvmField var hWnd: WinDef.HWND? = null
        @JvmField var uID = 1
        @JvmField var uFlags = 0
        @JvmField var uCallbackMessage = 0
        @JvmField var hIcon: WinDef.HICON? = null
        /**
         * These are fixed UTF-16 buffers of 128, 256 and 64 chars. The copies below stop one char
         * short, so the last char stays zero.
         */
        @JvmField var szTip = CharArray(128)
        @JvmField var dwState = 0
        @JvmField var dwStateMask = 0
        @JvmField var szInfo = CharArray(256)
        @JvmField var uVersion = 0
        @JvmField var szInfoTitle = CharArray(64)
        @JvmField var dwInfoFlags = 0

        init {
            if (p != null) read()
        }
    }

    @Suppress("FunctionName")
    private interface Shell : StdCallLibrary {
        fun Shell_NotifyIconW(message: Int, data: NotifyIconData): Boolean
        fun SHBrowseForFolderW(info: Pointer): Pointer?
        fun SHGetPathFromIDListW(idList: Pointer, path: CharArray): Boolean
    }

    /**
     * The Unicode options map the W functions to wide strings. The lazy load keeps shell32
     * unloaded on other systems.
     */
    private val shell by lazy { Native.load("shell32", Shell::class.java, W32APIOptions.UNICODE_OPTIONS) }

    private const val TRAY_MESSAGE = 0x8001 // WM_APP + 1
    private const val THEME_KEY = "Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize"

    /**
     * Adds the app's icon to the notification area, [onClick] running on its left click, and returns its data,
     * for [showNotification]; null off Windows. The icon's window gets its messages on a thread of its own.
     */
    fun addTrayIcon(tip: String, onClick: () -> Unit): Pointer? {
        if (!OS.isWindows()) return null
        val icon = CompletableFuture<Pointer?>()
        // The window, its procedure and the loop share one thread, because Windows delivers a
        // window's messages only to the thread that created it.
        thread(isDaemon = true, name = "tray icon") {
            try {
                val data = NotifyIconData()
                data.cbSize = data.size()
                data.hWnd = User32.INSTANCE.CreateWindowEx(0, "STATIC", tip, 0, 0, 0, 0, 0, null, null, null, null)
                val proc = NativeCallbackHolder.hold(WinUser.WindowProc { hWnd, message, wParam, lParam ->
                    if (message == TRAY_MESSAGE && lParam.toInt() == 0x202) onClick() // WM_LBUTTONUP
                    User32.INSTANCE.DefWindowProc(hWnd, message, wParam, lParam)
                })
                // The new procedure checks for a left click on the icon and then passes every
                // message on to DefWindowProc.
                User32.INSTANCE.SetWindowLongPtr(data.hWnd, WinUser.GWL_WNDPROC, CallbackReference.getFunctionPointer(proc))
                data.uCallbackMessage = TRAY_MESSAGE
                data.hIcon = User32.INSTANCE.LoadIcon(null, "#${WinUser.IDI_APPLICATION}")
                data.uFlags = 0x1 or 0x2 or 0x4 // NIF_MESSAGE | NIF_ICON | NIF_TIP
                // Text beyond 127 chars is cut: a 200-char tip keeps its first 127 chars.
                tip.toCharArray().copyInto(data.szTip, endIndex = minOf(tip.length, 127))
                shell.Shell_NotifyIconW(0, data) // NIM_ADD
                // The struct is written and then copied into separate native memory, so the
                // returned pointer holds a snapshot of hWnd, uID and the other fields.
                val memory = Memory(data.size().toLong())
                data.write()
                memory.write(0, data.pointer.getByteArray(0, data.size()), 0, data.size())
                icon.complete(memory)
            } finally {
                // complete has no effect once the future holds the copy, so null is seen only when
                // a step above threw. In that case the thread ends without running the loop.
                icon.complete(null) // no icon when it failed
            }
            val message = WinUser.MSG()
            // GetMessage returns 0 on WM_QUIT and -1 on error, and either ends the loop.
            while (User32.INSTANCE.GetMessage(message, null, 0, 0) > 0) {
                User32.INSTANCE.TranslateMessage(message)
                User32.INSTANCE.DispatchMessage(message)
            }
        }
        // Blocks the caller until the thread has added the icon or failed.
        return icon.get()
    }

    /** Calls [callback] with whether the apps' theme is dark, now and after each change of it; nothing off Windows. */
    fun observeTheme(callback: ThemeCallback) {
        if (!OS.isWindows()) return
        thread(isDaemon = true, name = "theme") {
            val key = WinReg.HKEYByReference()
            Advapi32.INSTANCE.RegOpenKeyEx(WinReg.HKEY_CURRENT_USER, THEME_KEY, 0, WinNT.KEY_READ, key)
            // Reports the theme first, then waits synchronously until a value under the key is
            // set, and reports again. Any result other than success ends the loop. An unreadable
            // value reads as light, and 0 means dark.
            do {
                callback.invoke(runCatching { Advapi32Util.registryGetIntValue(WinReg.HKEY_CURRENT_USER, THEME_KEY, "AppsUseLightTheme") == 0 }
                    .getOrDefault(false))
            } while (Advapi32.INSTANCE.RegNotifyChangeKeyValue(key.value, false, WinNT.REG_NOTIFY_CHANGE_LAST_SET, null, false) == WinError.ERROR_SUCCESS)
        }
    }

    /** Shows [message] as a balloon of the tray icon [trayIcon] (made by [addTrayIcon]). */
    fun showNotification(trayIcon: Pointer?, title: WString, message: WString) {
        if (!OS.isWindows() || trayIcon == null) return
        // hWnd and uID in the snapshot address the icon made by addTrayIcon. JNA writes the struct
        // back into that memory during the call.
        val data = NotifyIconData(trayIcon)
        // Only the balloon fields are flagged as valid, so the icon, tip and callback message stay
        // as they were added.
        data.uFlags = 0x10 // NIF_INFO
        // Clearing first stops a shorter text from ending in the tail of an earlier, longer one.
        data.szInfo.fill('\u0000'); data.szInfoTitle.fill('\u0000')
        message.toString().toCharArray().copyInto(data.szInfo, endIndex = minOf(message.length, 255))
        title.toString().toCharArray().copyInto(data.szInfoTitle, endIndex = minOf(title.length, 63))
        shell.Shell_NotifyIconW(1, data) // NIM_MODIFY
    }

    /** Shows the shell's folder picker over [owner]; returns the chosen folder, or [initialPath] if none. */
    fun selectFolder(owner: WinDef.HWND, initialPath: WString): String {
        if (!OS.isWindows()) return initialPath.toString()
        // The new-style folder dialog needs COM initialised apartment-threaded on the calling
        // thread.
        Ole32.INSTANCE.CoInitializeEx(null, Ole32.COINIT_APARTMENTTHREADED)
        // BROWSEINFOW: hwndOwner, pidlRoot, pszDisplayName, lpszTitle, ulFlags, lpfn, lParam, iImage
        val size = Native.POINTER_SIZE * 7 + 8
        // On a 64-bit JVM the size is 8 * 7 + 8 = 64 bytes. clear leaves the root, title and
        // callback null.
        val info = Memory(size.toLong()).apply { clear() }
        // 520 bytes hold MAX_PATH UTF-16 chars, for the display name the dialog writes.
        val display = Memory(520).apply { clear() }
        info.setPointer(0, owner.pointer)
        // Offsets count pointer-sized slots: the display name is the third field and the flags the
        // fifth, at bytes 16 and 32 on a 64-bit JVM.
        info.setPointer(Native.POINTER_SIZE * 2L, display)
        info.setInt(Native.POINTER_SIZE * 4L, 0x41) // BIF_RETURNONLYFSDIRS | BIF_NEWDIALOGSTYLE
        // A cancelled dialog returns no item list, and an item that is not a file-system folder
        // fails below; both give back initialPath.
        val idList = shell.SHBrowseForFolderW(info) ?: return initialPath.toString()
        val path = CharArray(WinDef.MAX_PATH)
        if (!shell.SHGetPathFromIDListW(idList, path)) return initialPath.toString()
        Ole32.INSTANCE.CoTaskMemFree(idList)
        return Native.toString(path)
    }
}
