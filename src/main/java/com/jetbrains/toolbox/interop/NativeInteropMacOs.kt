/*
 * Drives AppKit from the JVM by sending Objective-C messages through libobjc. Each call registers
 * a selector and goes through the objc_msgSend overload that matches its argument shape. Every
 * public method returns early on other systems, so the library is loaded only on a Mac, on first
 * use. observeTheme builds an NSObject subclass at run time whose one method reports the theme,
 * and subscribes an instance of it to the system's theme notification.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.OS
import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import unnamed.NativeCallbackHolder

/**
 * macOS window, activation and theme calls through the Objective-C runtime (JNA); nothing on other systems.
 */
object NativeInteropMacOs {
    /**
     * Each objc_msgSend overload fixes one argument shape for JNA. Scalar results, such as a style
     * mask, also come back as a Pointer.
     */
    @Suppress("FunctionName")
    private interface ObjC : Library {
        fun objc_getClass(name: String): Pointer
        fun sel_registerName(name: String): Pointer
        fun objc_msgSend(receiver: Pointer, selector: Pointer): Pointer?
        fun objc_msgSend(receiver: Pointer, selector: Pointer, arg: Long): Pointer?
        fun objc_msgSend(receiver: Pointer, selector: Pointer, arg: String): Pointer?
        fun objc_msgSend(receiver: Pointer, selector: Pointer, arg: Pointer): Pointer?
        fun objc_msgSend(receiver: Pointer, selector: Pointer, arg1: Pointer, arg2: Pointer, arg3: Pointer, arg4: Pointer?): Pointer?
        fun objc_allocateClassPair(superclass: Pointer, name: String, extraBytes: Long): Pointer
        fun objc_registerClassPair(cls: Pointer)
        fun class_addMethod(cls: Pointer, selector: Pointer, imp: Callback, types: String): Boolean
    }

    /** An Objective-C method taking one object. */
    private fun interface Method : Callback {
        /**
         * Matches the type "v@:@": no result, then the receiver, the selector and one object
         * argument.
         */
        fun invoke(self: Pointer, selector: Pointer, argument: Pointer?)
    }

    private val objc by lazy { Native.load("objc", ObjC::class.java) }

    /**
     * Sends the selector with no argument, or with only the first value of arg. For example,
     * send(w, "setTitleVisibility:", 1) uses the Long overload.
     */
    private fun send(receiver: Pointer, selector: String, vararg arg: Long) =
        if (arg.isEmpty()) objc.objc_msgSend(receiver, objc.sel_registerName(selector))
        else objc.objc_msgSend(receiver, objc.sel_registerName(selector), arg[0])

    /** Hides the title bar of the NSWindow [windowHandle] and lets the content fill the window. */
    fun removeTitlebar(windowHandle: Long) {
        if (!OS.isMac() || windowHandle == 0L) return
        val window = Pointer(windowHandle)
        val styleMask = Pointer.nativeValue(send(window, "styleMask")) // an NSUInteger, not an object
        // The OR keeps every style bit the window already had.
        send(window, "setStyleMask:", styleMask or (1L shl 15)) // full-size content view
        send(window, "setTitlebarAppearsTransparent:", 1)
        send(window, "setTitleVisibility:", 1) // hidden
    }

    private fun nsString(text: String) = objc.objc_msgSend(objc.objc_getClass("NSString"), objc.sel_registerName("stringWithUTF8String:"), text)!!

    private fun isDarkTheme(): Boolean {
        // A missing defaults object or a missing AppleInterfaceStyle value reads as not dark. Only
        // the exact string Dark counts as dark.
        val defaults = send(objc.objc_getClass("NSUserDefaults"), "standardUserDefaults") ?: return false
        val style = objc.objc_msgSend(defaults, objc.sel_registerName("stringForKey:"), nsString("AppleInterfaceStyle")) ?: return false
        return send(style, "UTF8String")?.getString(0) == "Dark"
    }

    /** Calls [callback] with whether the system theme is dark, now and after each change of it; nothing on other systems. */
    fun observeTheme(callback: ThemeCallback) {
        if (!OS.isMac()) return
        // The runtime registers a class name only once per process, so call observeTheme once.
        val observer = objc.objc_allocateClassPair(objc.objc_getClass("NSObject"), "ThemeObserver", 0)
        val selector = objc.sel_registerName("themeChanged:")
        // themeChanged: ignores its notification argument and reads the theme again, so every
        // change delivers the current state.
        objc.class_addMethod(observer, selector, NativeCallbackHolder.hold(Method { _, _, _ -> callback.invoke(isDarkTheme()) }), "v@:@")
        objc.objc_registerClassPair(observer)
        val center = send(objc.objc_getClass("NSDistributedNotificationCenter"), "defaultCenter") ?: return
        // A null object subscribes to the notification from any sender. The observer is an
        // instance of the new class, made with alloc and then init.
        objc.objc_msgSend(center, objc.sel_registerName("addObserver:selector:name:object:"), send(send(observer, "alloc")!!, "init")!!,
            selector, nsString("AppleInterfaceThemeChangedNotification"), null)
        // Reports the theme once now, because the notification only fires on later changes.
        callback.invoke(isDarkTheme())
    }

    /** Lets the app take the focus (it may run as an accessory app from the menu bar). */
    fun allowActivation() {
        if (!OS.isMac()) return
        val app = send(objc.objc_getClass("NSApplication"), "sharedApplication") ?: return
        // 1 stands for YES, so the app comes to the front even while another app is active.
        send(app, "activateIgnoringOtherApps:", 1)
    }
}
