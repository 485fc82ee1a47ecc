/*
 * Loads an organisation's settings from a Java properties file into a path-and-map record. read
 * parses it with Properties, turns every key and value into a string, and sorts the result by
 * setting name.
 */
package com.jetbrains.toolbox.enterprise

import java.io.File
import java.util.Properties

/**
 * An organisation's configuration proposed to the user, read from the file [path]: [settings] maps the
 * dotted names of app settings (such as `internal.feedUrl`) to the values it sets.
 */
data class SignedEnterpriseConfig(val path: String, val settings: Map<String, String>) {
    companion object {
        fun read(path: String) = SignedEnterpriseConfig(
            path, File(path).reader().use { Properties().apply { load(it) } }.entries
                .associate { (name, value) -> name.toString() to value.toString() }.toSortedMap()
        )
    }
}
