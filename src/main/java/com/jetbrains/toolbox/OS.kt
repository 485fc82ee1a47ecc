/*
 * Detects the operating system by the prefix of the JVM's os.name property; any other system
 * answers false to all three checks.
 */
package com.jetbrains.toolbox

object OS {
    val kernelName: String = System.getProperty("os.name")

    fun isMac(): Boolean = kernelName.startsWith("Mac")

    fun isWindows(): Boolean = kernelName.startsWith("Windows")

    fun isLinux(): Boolean = kernelName.startsWith("Linux")
}
