/*
 * Models the projects tab: each project carries the tools that can open it, and a default is
 * picked by matching defaultOpenItemKey against the items' keys.
 */
package com.jetbrains.toolbox.datamodel

/**
 * A project the installed tools opened: [openItems] are the tools that can open it, [defaultOpenItemKey]
 * the one that opens it on a click.
 */
data class ApplicationManagerModelProjectEntry(
    val project: Project,
    val openItems: List<OpenItem>,
    val defaultOpenItemKey: String?,
) {
    /** [lastOpened] in epoch milliseconds; [favorite] and [special] are the marks of `SelfSettings.setSpecialProject`. */
    data class Project(
        val fullPath: String,
        val name: String,
        val lastOpened: Long,
        val favorite: Boolean,
        val special: Boolean,
    )
}

/** An entry of a project's "open with" menu: an installed tool channel. */
data class OpenItem(val applicationType: String, val channelId: String, val name: String) {
    /**
     * Type and channel joined by a slash, such as "idea/ch-0"; this is the form defaultOpenItemKey
     * holds.
     */
    val key: String
        get() = "$applicationType/$channelId"
}
