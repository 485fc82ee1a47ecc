/*
 * Dispatches events to subscribed listeners on the UI thread. Each emit launches one coroutine on
 * the main dispatcher that calls every listener in subscription order, so a suspending listener
 * delays those after it. subscribe hands back a Subscription whose cancel removes it, and Slot
 * exposes only subscribing.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The subscribe-only side of a [Signal].
 */
interface Slot<T> {
    fun subscribe(listener: suspend (T) -> Unit): Subscription<T>

    /**
     * Allows the form signal { ... }, as settingsChanged { ... } is used.
     */
    operator fun invoke(listener: suspend (T) -> Unit): Subscription<T> = subscribe(listener)
}

class Subscription<T> internal constructor(
    internal val listener: suspend (T) -> Unit,
    private val signal: Signal<T>
) {
    fun cancel() {
        signal.unsubscribe(this)
    }
}

/**
 * An event source. Listeners run on the UI thread, one after another.
 */
class Signal<T> : Slot<T> {
    /**
     * Copy-on-write so a listener may subscribe or cancel during an emit; the running loop keeps
     * iterating the list as it was when the loop began.
     */
    private val subscriptions = CopyOnWriteArrayList<Subscription<T>>()

    /**
     * The same object, typed so holders can subscribe but not emit.
     */
    val slot: Slot<T>
        get() = this

    // A listener already subscribed (a composable passes its remembered one on each composition) is not added again
    override fun subscribe(listener: suspend (T) -> Unit): Subscription<T> =
        subscriptions.firstOrNull { it.listener === listener } ?: Subscription(listener, this).also { subscriptions.add(it) }

    internal fun unsubscribe(subscription: Subscription<T>) {
        subscriptions.remove(subscription)
    }

    fun emit(value: T) {
        // With the immediate dispatcher an emit made on the UI thread starts its listeners at
        // once; from another thread they are queued to the UI thread.
        CoroutineScope(Dispatchers.Main.immediate).launch {
            subscriptions.forEach { it.listener(value) }
        }
    }
}
