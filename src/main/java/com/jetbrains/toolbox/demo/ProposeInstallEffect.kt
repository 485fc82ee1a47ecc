/*
 * Routes each install proposal from the feedjet manager, a RemoteFeedItem, to a ProposeInstall
 * screen.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.runtime.DisposableEffectScope
import com.jetbrains.toolbox.Subscription
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import navigation.NavigatorImpl
import navigation.Screen

class ProposeInstallEffect(
  private val window: ToolboxWindow,
  private val navigator: NavigatorImpl
) : (DisposableEffectScope) -> Subscription<RemoteFeedItem> {
  override fun invoke(scope: DisposableEffectScope): Subscription<RemoteFeedItem> {
    // The subscription from proposeInstallItem is returned unchanged, so whoever invokes this
    // effect receives it.
    return window.feedjetManager.proposeInstallItem {
      navigator.navigate(Screen.ProposeInstall(it))
    }
  }
}
