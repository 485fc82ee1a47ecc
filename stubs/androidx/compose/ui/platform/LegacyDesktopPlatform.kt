// Stands in for LocalDesktopPlatform of the early Compose desktop API, which Compose 1.x removed:
// it holds skiko's host OS (callers import org.jetbrains.skiko.OS as DesktopPlatform).
package androidx.compose.ui.platform

import androidx.compose.runtime.staticCompositionLocalOf
import org.jetbrains.skiko.hostOs

val LocalDesktopPlatform = staticCompositionLocalOf { hostOs }
