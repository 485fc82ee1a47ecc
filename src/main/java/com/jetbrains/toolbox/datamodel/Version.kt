/*
 * Orders version strings part by part, treating missing parts as zero.
 */
package com.jetbrains.toolbox.datamodel

/**
 * A dotted version such as "2.1.3.18901"; parts are compared as numbers where they are numbers.
 */
class Version(val text: String) : Comparable<Version> {
    /**
     * Dots, hyphens and spaces all separate parts, and empty parts from doubled separators are
     * dropped, so "1..2" and "1.2" compare equal.
     */
    private val parts = text.split('.', '-', ' ').filter { it.isNotEmpty() }

    override fun compareTo(other: Version): Int {
        for (i in 0 until maxOf(parts.size, other.parts.size)) {
            val a = parts.getOrElse(i) { "0" }
            val b = other.parts.getOrElse(i) { "0" }
            val an = a.toLongOrNull()
            val bn = b.toLongOrNull()
            // Numeric parts compare as numbers, so 10 is above 9. If either part is not a number,
            // both compare as text: against "2.1.beta", "2.1" pads its third part with "0", and
            // "0" sorts before "beta".
            val result = if (an != null && bn != null) an.compareTo(bn) else a.compareTo(b)
            if (result != 0) return result
        }
        return 0
    }

    override fun toString() = text
}
