/*
 * Records usage events. Each call is turned into an event name plus EventData, and log writes one
 * info line per event through tinylog.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.analytics.Event
import com.jetbrains.toolbox.analytics.EventAction
import com.jetbrains.toolbox.analytics.EventData
import com.jetbrains.toolbox.analytics.EventGenerator
import com.jetbrains.toolbox.analytics.EventSource
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import org.tinylog.kotlin.Logger

/**
 * The only trace level. sendEvent adds its name to the values.
 */
enum class StatisticsTraceLevel { BASIC }

/**
 * Usage statistics: every event is written to the app's log; nothing is uploaded.
 */
class StatisticsManager {
    fun event(event: Event, data: EventData) {
        log("$event", data)
    }

    fun sendEvent(eventGroup: String, eventId: String, values: Map<String, String>, traceLevel: StatisticsTraceLevel) {
        // The name joins group and id with a dot. traceLevel replaces any value of that name, so
        // sendEvent("ui", "open", mapOf("a" to "1"), BASIC) logs ui.open with a=1 and
        // traceLevel=BASIC.
        log("$eventGroup.$eventId", EventData(values + ("traceLevel" to "$traceLevel")))
    }

    fun onButtonClicked(buttonId: String) {
        log("ButtonClicked", EventData("button" to buttonId))
    }

    fun whatsNew(action: EventAction, generator: EventGenerator, version: String, source: EventSource) {
        // The action, generator and source are combined with + into the EventData that log takes.
        log("WhatsNew", action + generator + source + EventData("version" to version))
    }

    fun whatsNew(action: EventAction, generator: EventGenerator, item: ApplicationManagerModelRemoteFeedItem) {
        log("WhatsNew", action + generator + EventData.Tool(item.applicationType) + EventData("version" to item.version))
    }

    fun toolUpdateClicked(item: ApplicationManagerModelRemoteFeedItem) {
        log("ToolUpdateClicked", EventData.Tool(item.applicationType) + EventData("version" to item.version))
    }

    fun toolUpdateDismissed(item: ApplicationManagerModelRemoteFeedItem) {
        log("ToolUpdateDismissed", EventData.Tool(item.applicationType) + EventData("version" to item.version))
    }

    private fun log(event: String, data: EventData) {
        // The lambda form builds the message only when info logging is enabled.
        Logger.info { "Event $event $data" }
    }
}
