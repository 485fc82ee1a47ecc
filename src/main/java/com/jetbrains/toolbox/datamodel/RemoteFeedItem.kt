/*
 * Feed records with defaults, so fields missing from the feed JSON fall back: name to the
 * application type and channel to "release", the channel FeedjetManager prefers.
 * ApplicationManagerModelRemoteFeedItem is a read-only view for the UI that forwards each property
 * to the wrapped record on every read. Being a data class, two views are equal exactly when their
 * records are.
 */
package com.jetbrains.toolbox.datamodel

/**
 * One build of a tool as the feed (a JSON list of these at `settings.internal.feedUrl`) lists it.
 * [packageUrl] may be relative to the feed; [launcher] is the launcher's path inside the package.
 */
data class RemoteFeedItem(
    val applicationType: String,
    val channel: String = "release",
    val name: String = applicationType,
    val version: String = "",
    val build: String = "",
    val productCode: String = "",
    val quality: QualityItem = QualityItem(),
    val majorVersion: MajorVersion = MajorVersion(""),
    val downloadSize: Long = 0,
    val iconUrl: String? = null,
    val whatsNew: WhatsNew? = null,
    val homeUrl: String = "",
    val productOverview: ProductOverview? = null,
    val packageUrl: String = "",
    val launcher: String = "",
    /** Set for IDE-like tools: their default heap; they get a VM options file and a config folder. */
    val defaultXmx: String? = null,
    val online: Boolean = false,
    /** Further entries of the tool, each started by its own launcher inside the package. */
    val subEntries: List<SubEntry> = emptyList(),
)

data class SubEntry(val name: String, val launcher: String)

/**
 * Either full HTML notes, a link to them, or both may be present.
 */
data class WhatsNew(val fullHtml: String? = null, val link: Link? = null) {
    data class Link(val text: String, val url: String)
}

/** A release quality of the feed: the lower [order], the more stable. */
data class QualityItem(val name: String = "", val description: String? = null, val order: Int = 0)

data class MajorVersion(val name: String)

data class ProductOverview(val additionalLinks: List<ApplicationManagerModelAdditionalLink> = emptyList())

/**
 * One extra link of a product, with [type] naming its kind.
 */
data class ApplicationManagerModelAdditionalLink(val type: String, val name: String, val link: String)

/** A build of a tool as the UI shows it. */
data class ApplicationManagerModelRemoteFeedItem(val item: RemoteFeedItem) {
    val applicationType get() = item.applicationType
    val build get() = item.build
    /**
     * Name and version joined by a space: name "Tool" with version "1.2" gives "Tool 1.2".
     */
    val nameAndVersion get() = "${item.name} ${item.version}"
    val name get() = item.name
    val version get() = item.version
    val productCode get() = item.productCode
    val majorVersion get() = item.majorVersion
    val iconUrl get() = item.iconUrl
    val whatsNew get() = item.whatsNew
    val homeUrl get() = item.homeUrl
    val productOverview get() = item.productOverview
}
