/*
 * Turns each modal-action progress event from the settings manager into navigation to a
 * ModalAction screen that carries the event's String.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.runtime.DisposableEffectScope
import com.jetbrains.toolbox.Subscription
import navigation.NavigatorImpl
import navigation.Screen

class ModalActionEffect(private val window: ToolboxWindow,
                        private val navigator: NavigatorImpl) : (DisposableEffectScope) -> Subscription<String> {
  override fun invoke(scope: DisposableEffectScope): Subscription<String> {
    // The subscription from onModalActionProgress is returned unchanged, so the caller can hold
    // it.
    return window.settingsManager.onModalActionProgress {
      navigator.navigate(Screen.ModalAction(it))
    }
  }
}
