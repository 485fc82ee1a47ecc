package compose.components

import androidx.compose.foundation.Indication
import androidx.compose.material.ripple.rememberRipple
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import jewel.Icon
import jewel.unit
import jewel.icons.Icon
import jewel.icons.icon.More

private val BOX_SIZE: Dp = 3.unit

@Composable
fun MoreIcon(
    contentDescription: String,
) = Icon(
    Icon.More,
    contentDescription,
    2.unit,
    BOX_SIZE,
)

@Composable
fun MoreIconHoverIndication(): Indication = rememberRipple(bounded = false, radius = BOX_SIZE / 2)
