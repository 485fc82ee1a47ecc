/*
 * Two main-page tabs, unrelated to the analytics Tab enum.
 */
package com.jetbrains.toolbox

/**
 * The tabs of the main page.
 */
enum class Tab {
    Tools,
    Projects
}
