package com.jetbrains.toolbox.demo

import androidx.compose.material.SwipeableState

internal object ToolboxWindowCreateSaveableStateRegistry1 : (Any) -> Boolean {

    override fun invoke(value: Any): Boolean = !(value is SwipeableState<*>)

}
