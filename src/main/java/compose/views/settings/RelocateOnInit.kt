/*
 * Wraps a modifier so a remembered requester asks the parents to scroll this element into view
 * after its first layout. The requester, coroutine scope and flag are remembered, so they persist
 * across recompositions and the request is not repeated.
 */
package compose.views.settings

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.node.Ref
import kotlinx.coroutines.launch

// Brings the element into view the first time it is positioned
internal object RelocateOnInit : @Composable (Modifier) -> Modifier {
    @Composable
    override fun invoke(modifier: Modifier): Modifier {
        val relocationRequester =
            remember {
                BringIntoViewRequester()
            }
        val scope = rememberCoroutineScope()
        // The Ref starts null, and null means no request has been made yet.
        val wasRelocated = remember { Ref<Boolean>() }
        return modifier
            .onGloballyPositioned {
                if (wasRelocated.value == null) {
                    // bringIntoView suspends, so it is launched in the composition's scope instead
                    // of running inside the positioning callback.
                    scope.launch { relocationRequester.bringIntoView() }
                    wasRelocated.value = true
                }
            }.bringIntoViewRequester(relocationRequester)
    }
}
