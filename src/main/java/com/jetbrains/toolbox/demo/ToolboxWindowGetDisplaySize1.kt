/*
 * Formats a graphics configuration's device bounds as text when the object is invoked as a
 * function.
 */
package com.jetbrains.toolbox.demo

import java.awt.GraphicsConfiguration

internal object ToolboxWindowGetDisplaySize1 : (GraphicsConfiguration) -> CharSequence {
    /**
     * The text comes from Rectangle.toString, which includes x, y, width and height.
     */
    override fun invoke(value: GraphicsConfiguration): CharSequence = value.bounds.toString()
}
