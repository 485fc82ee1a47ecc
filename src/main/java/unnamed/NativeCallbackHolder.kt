/*
 * Keeps JNA callbacks strongly reachable in one shared list until drop removes them.
 */
package unnamed

import com.sun.jna.Callback

object NativeCallbackHolder {
	private val nativeCallbacks = mutableListOf<Callback>()

	fun <T : Callback> hold(callback: T): T {
		nativeCallbacks += callback
		return callback
	}

	/**
	 * Removes one matching entry and returns false if it was not held.
	 */
	fun drop(callback: Callback) = nativeCallbacks.remove(callback)
}
