package compose

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import com.jetbrains.toolbox.datamodel.SelfSettings

// The current settings of the app, provided by the window content and replaced when they change
val appSettings: ProvidableCompositionLocal<SelfSettings> = compositionLocalOf { error("appSettings is not provided") }
