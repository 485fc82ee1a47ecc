package compose.views.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.RelocationRequester
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.relocationRequester
import androidx.compose.ui.node.Ref

@Suppress("ktlint:standard:property-naming")
// Brings the element into view the first time it is positioned
internal object RelocateOnInit : @Composable Modifier.() -> Modifier {
    @Composable
    override fun invoke(modifier: Modifier): Modifier {
        val relocationRequester =
            remember {
                RelocationRequester()
            }
        val wasRelocated = remember { Ref<Boolean>() }
        return modifier
            .onGloballyPositioned {
                if (wasRelocated.value == null) {
                    relocationRequester.bringIntoView()
                    wasRelocated.value = true
                }
            }.relocationRequester(relocationRequester)
    }
}
