/*
 * Navigates back one screen each time the settings manager reports that a modal action has
 * finished.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.runtime.DisposableEffectScope
import com.jetbrains.toolbox.Subscription
import kotlin.Unit
import navigation.NavigatorImpl

class ModalActionFinishedEffect(private val window: ToolboxWindow,
                                private val navigator: NavigatorImpl) : (DisposableEffectScope) -> Subscription<Unit> {
  override fun invoke(scope: DisposableEffectScope): Subscription<Unit> {
    return window.settingsManager.onModalActionFinished {
      // This runs once per finished event and does not check which screen is currently shown.
      navigator.back()
    }
  }
}
