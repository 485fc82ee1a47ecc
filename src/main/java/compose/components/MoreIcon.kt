/*
 * Draws the more icon and supplies a matching hover ripple; both read MENU_IMAGE_BOX_SIZE, so
 * changing it resizes the icon box and the ripple together.
 */
package compose.components

import androidx.compose.foundation.Indication
import androidx.compose.material.ripple.rememberRipple
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import jewel.Icon
import jewel.unit
import jewel.icons.Icon
import jewel.icons.icon.more

val MENU_IMAGE_BOX_SIZE: Dp = 3.unit

@Composable
fun MoreIcon(
    contentDescription: String,
) = Icon(
    Icon.more,
    contentDescription,
    2.unit,
    MENU_IMAGE_BOX_SIZE,
)

/**
 * Halving the box size makes the unbounded ripple's diameter equal MENU_IMAGE_BOX_SIZE.
 */
@Composable
fun MoreIconHoverIndication(): Indication = rememberRipple(bounded = false, radius = MENU_IMAGE_BOX_SIZE / 2)
