/*
 * Builds analytics events from pieces: an enum constant becomes one field keyed by its enum's
 * name, and + merges pieces into an EventData. EventAction.Install + EventData.Tool("idea") gives
 * {EventAction=Install, tool=idea}.
 */
package com.jetbrains.toolbox.analytics

/** What an event is about; the first argument of `StatisticsManager.event`. */
interface Event

object Counters {
    enum class UI : Event {
        SelfSettings,
        SelfTabs,
        OnlineToolsPopup,
        Tools,
        Projects,
        ToolsOpenWebsite,
        ToolSettings,
        VMOptions,
        JetBrainsAccount,
        ThirdPartySoftware
    }
}

/**
 * A piece of the data of an event; pieces add up with `+`. An enum constant is the field named after its enum.
 */
interface EventField {
    /**
     * For these constants the simple name is the enum's own, so EventSection.Proxy yields
     * EventSection=Proxy.
     */
    val fields: Map<String, String>
        get() = mapOf(javaClass.simpleName to toString())

    /**
     * Map addition lets the right side win on equal keys: EventAction.Open + EventAction.Install
     * keeps only Install.
     */
    operator fun plus(other: EventField): EventData = EventData(fields + other.fields)
}

class EventData(override val fields: Map<String, String>) : EventField {
    /**
     * Null names or values become the string "null" through the templates.
     */
    constructor(vararg pairs: Pair<String?, String?>) : this(pairs.associate { "${it.first}" to "${it.second}" })

    override fun toString() = fields.toString()

    companion object {
        fun Tool(applicationType: String) = EventData("tool" to applicationType)

        fun Link(linkType: String) = EventData("link" to linkType)
    }
}

enum class EventAction : EventField {
    Open, Action, Install, Uninstall, Switch, Search, ExpandSection, Login, Logout, Register, ChangeLanguage
}

enum class EventGenerator : EventField { Mouse, Keyboard, Hotkey }

enum class EventSection : EventField { Proxy, Tools, Configuration }

enum class EventSource : EventField { ToolSettings, ToolboxSettings }

enum class EventType : EventField { Online }

/**
 * Keyed "Tab", separate from the main page's Tab enum.
 */
enum class Tab : EventField { Settings, About }

enum class SelectedItem : EventField {
    Remove;

    /**
     * Matches names ignoring case, so "remove" gives Remove and any other action gives null.
     */
    companion object {
        /** The item of a tool's menu whose value is [action], if it is one that is counted. */
        fun mapValueToEventData(action: String): SelectedItem? = values().firstOrNull { it.name.equals(action, true) }
    }
}
