/*
 * Formats a byte count in steps of 1024, stopping at TB: 1536 bytes with decimals 1 gives "1.5
 * KB", and plain bytes never get decimals.
 */
package com.jetbrains.toolbox

fun humanFileSize(bytes: Long, decimals: Int = 0): String {
    val units = arrayOf("B", "KB", "MB", "GB", "TB")
    var size = bytes.toDouble()
    var unit = 0
    while (size >= 1024 && unit < units.size - 1) {
        size /= 1024
        unit++
    }
    return "%.${if (unit == 0) 0 else decimals}f %s".format(size, units[unit])
}
