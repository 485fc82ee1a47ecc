package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.OS
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

/**
 * macOS window and activation calls through the Objective-C runtime (JNA); nothing on other systems.
 */
object NativeInteropMacOs {
    @Suppress("FunctionName")
    private interface ObjC : Library {
        fun objc_getClass(name: String): Pointer
        fun sel_registerName(name: String): Pointer
        fun objc_msgSend(receiver: Pointer, selector: Pointer): Pointer?
        fun objc_msgSend(receiver: Pointer, selector: Pointer, arg: Long): Pointer?
    }

    private val objc by lazy { Native.load("objc", ObjC::class.java) }

    private fun send(receiver: Pointer, selector: String, vararg arg: Long) =
        if (arg.isEmpty()) objc.objc_msgSend(receiver, objc.sel_registerName(selector))
        else objc.objc_msgSend(receiver, objc.sel_registerName(selector), arg[0])

    /** Hides the title bar of the NSWindow [windowHandle] and lets the content fill the window. */
    fun removeTitlebar(windowHandle: Long) {
        if (!OS.isMac() || windowHandle == 0L) return
        val window = Pointer(windowHandle)
        val styleMask = Pointer.nativeValue(send(window, "styleMask")) // an NSUInteger, not an object
        send(window, "setStyleMask:", styleMask or (1L shl 15)) // full-size content view
        send(window, "setTitlebarAppearsTransparent:", 1)
        send(window, "setTitleVisibility:", 1) // hidden
    }

    /** Lets the app take the focus (it may run as an accessory app from the menu bar). */
    fun allowActivation() {
        if (!OS.isMac()) return
        val app = send(objc.objc_getClass("NSApplication"), "sharedApplication") ?: return
        send(app, "activateIgnoringOtherApps:", 1)
    }
}
