/*
 * A predicate that lets any value be saved except a SwipeableState.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.material.SwipeableState

internal object CanBeSaved : (Any) -> Boolean {

    override fun invoke(value: Any): Boolean = !(value is SwipeableState<*>)

}
