/*
 * Routes each enterprise config proposed by the config manager to a ProposeEnterpriseConfig
 * screen.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.runtime.DisposableEffectScope
import com.jetbrains.toolbox.Subscription
import com.jetbrains.toolbox.enterprise.SignedEnterpriseConfig
import navigation.NavigatorImpl
import navigation.Screen

class ProposeConfigEffect(
  val window: ToolboxWindow,
  val navigator: NavigatorImpl
) :
  (DisposableEffectScope) -> Subscription<SignedEnterpriseConfig> {
  override fun invoke(scope: DisposableEffectScope): Subscription<SignedEnterpriseConfig> =
    window.configManager.proposeConfig {
      // The SignedEnterpriseConfig is passed to the screen unchanged, and this callback does no
      // checking of it.
      navigator.navigate(Screen.ProposeEnterpriseConfig(it))
    }

}
