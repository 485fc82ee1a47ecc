/*
 * Holds the lists the tools screens render, plus the progress of the app's own update and an
 * alert. matchLocalEntry links a feed entry to its installed counterpart so the UI can show one
 * build as installed or installing.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel

/**
 * What the tools screens show: installed ([local]), manually added, online and available ([remote]) tools.
 */
data class ModelJson(
    val local: List<ApplicationManagerModelLocalEntryModel> = emptyList(),
    val manual: List<ApplicationManagerModelLocalEntryModel> = emptyList(),
    val online: List<ApplicationManagerModelLocalEntryModel> = emptyList(),
    val remote: List<ApplicationManagerModelRemoteEntryModel> = emptyList(),
    /** Progress of the app's own update while it downloads. */
    val updateState: ActionProgress? = null,
    val dialogs: List<String> = emptyList(),
    /** An error to show to the user. */
    val alert: String? = null,
) {
    /** The installed entry of [entry]'s tool that has [build] installed or is installing it. */
    fun matchLocalEntry(entry: ApplicationManagerModelRemoteEntryModel, build: String) =
        (local + online).firstOrNull {
            // A running action's build counts over the installed one: an entry with build 1.0
            // whose progress is for 1.1 matches 1.1, not 1.0. Manually added tools are not
            // searched, and local entries win over online ones.
            it.feedItem.applicationType == entry.feedItem.applicationType &&
                (it.progress?.build ?: it.feedItem.build) == build
        }
}

/** A running install, update or removal; [fraction] is 0..1, or below 0 while unknown. */
data class ActionProgress(val shortTaskName: String, val fraction: Float, val build: String)

enum class ModelUpdateReason { STARTUP, USER_REQUEST, SCHEDULED }
