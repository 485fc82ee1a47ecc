/*
 * Provides the standard screen frame: a dark header with a back link and the current screen's
 * title, a body that fills the remaining height and scrolls by default, and an optional footer
 * that slides in and out. View stacks ViewHeader, ViewBody and ViewFooter in one column. The
 * header reads the navigator for its back label and title, and reads the app settings to decide
 * whether its top strip drags the window.
 */
package components.layout

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideIn
import androidx.compose.animation.slideOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowDraggableArea

import compose.appSettings
import compose.components.Link
import compose.components.decorations.defaultEnterTransition
import compose.components.decorations.defaultExitTransition
import compose.components.decorations.defaultTween
import compose.components.decorations.focusableOnClick

import jewel.JewelTheme
import jewel.icons.Icon
import jewel.icons.icon.expand
import jewel.unit

import navigation.localNavigator
import navigation.getBackLabel

import unnamed.APP_HORIZONTAL_PADDING
import unnamed.APP_VERTICAL_PADDING
import unnamed.HEADER_BACKGROUND

/**
 * Content and footer default to the same app-wide paddings; the delimiter pads only vertically.
 */
val defaultViewContentPaddings = PaddingValues(vertical = APP_VERTICAL_PADDING, horizontal = APP_HORIZONTAL_PADDING)
val DefaultViewFooterPaddings = PaddingValues(vertical = APP_VERTICAL_PADDING, horizontal = APP_HORIZONTAL_PADDING)
val ViewDelimiterDefaultPadding = PaddingValues(vertical = 2.5.unit, horizontal = 0.unit)

@Composable
fun View(
    footerModifier: Modifier = Modifier,
    footerVisible: Boolean = true,
    footerPaddings: PaddingValues = DefaultViewFooterPaddings,
    footerContent: (@Composable () -> Unit)? = null,
    contentPaddings: PaddingValues = defaultViewContentPaddings,
    contentScrollable: Boolean = true,
    headerExtraContent: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit
) {
    Column(modifier = Modifier.focusableOnClick()) {
        ViewHeader(headerExtraContent)
        // weight(1f) gives the body all the height the header and footer leave, which keeps the
        // footer at the bottom.
        ViewBody(
            paddingValues = contentPaddings,
            modifier = Modifier.weight(1f),
            contentScrollable = contentScrollable,
            content = content,
        )
        // With no footerContent no footer is composed at all; footerVisible only animates an
        // existing footer in or out.
        if (footerContent != null) ViewFooter(
            modifier = footerModifier.padding(footerPaddings),
            visible = footerVisible,
            content = footerContent,
        )
    }
}

@Composable
fun ViewTopSpacer(draggable: Boolean = false) {
    if (draggable) WindowDraggableArea {
        Row(
            modifier = Modifier
                .background(HEADER_BACKGROUND)
                .fillMaxWidth()
        ) {
            Spacer(Modifier.height(APP_VERTICAL_PADDING))
        }
    } else Row(
        modifier = Modifier
            .background(HEADER_BACKGROUND)
            .fillMaxWidth()
    ) {
        Spacer(Modifier.height(APP_VERTICAL_PADDING))
    }
}

@Composable
fun ViewHeader(extraContent: (@Composable () -> Unit)? = null) {
    val navigator = localNavigator.current
    val settings = appSettings.current

    Column {
        // In window mode the top strip becomes a drag handle.
        ViewTopSpacer(settings.ui.windowMode)
        Box(modifier = Modifier
            .background(HEADER_BACKGROUND)
        ) {
            Column {
                // Dark theme so the link stays readable on the header background.
                JewelTheme(darkMode = true) {
                    // The expand icon is rotated by -180 degrees so it points back, and nudged 6
                    // dp sideways to sit next to the label.
                    Link(
                        text = getBackLabel(navigator),
                        modifier = Modifier.padding(start = 15.dp),
                        onClick = {
                            navigator.back()
                        },
                        icon = Icon.expand,
                        iconSize = 12.dp,
                        iconModifier = Modifier
                            .offset(6.dp, 0.dp)
                            .rotate(-180f),
                        style = MaterialTheme.typography.body2
                    )
                }
                Spacer(Modifier.height(1.unit))
                // Shows the title of the navigator's current screen in white, with no top padding
                // so it sits right under the back link.
                Text(
                    text = navigator.current.value.title,
                    modifier = Modifier
                        .padding(
                            start = APP_HORIZONTAL_PADDING,
                            top = 0.unit,
                            end = APP_HORIZONTAL_PADDING,
                            bottom = APP_VERTICAL_PADDING
                        )
                        .fillMaxWidth(),
                    color = Color.White,
                    style = MaterialTheme.typography.h1,
                )
                // Extra content gets the title's side padding and the dark theme so it matches the
                // header.
                if (extraContent != null) Box(Modifier.padding(start = APP_HORIZONTAL_PADDING, end = APP_HORIZONTAL_PADDING, bottom = APP_VERTICAL_PADDING)) {
                    JewelTheme(darkMode = true, content = extraContent)
                }
            }
        }
        Divider()
    }
}

@Composable
fun ViewFooter(
    modifier: Modifier = Modifier,
    visible: Boolean = true,
    content: @Composable () -> Unit
) {
    // Enter and exit add a slide by the footer's full height to the default transitions, so the
    // footer rises from the bottom edge and sinks back below it.
    AnimatedVisibility(
        visible = visible,
        enter = defaultEnterTransition + slideIn(defaultTween()) { IntOffset(0, it.height) },
        exit = defaultExitTransition + slideOut(defaultTween()) { IntOffset(0, it.height) }
    ) {
        Column {
            Divider()
            Row(modifier = modifier) { content() }
        }
    }
}

@Composable
fun ViewBody(
    paddingValues: PaddingValues,
    modifier: Modifier = Modifier,
    contentScrollable: Boolean = true,
    content: @Composable () -> Unit
) {
    // A scrollable body passes the padding as contentPadding so it scrolls with the content; the
    // fixed Column pads through its modifier instead.
    if (contentScrollable) ScrollableColumn(
        modifier = modifier,
        contentPadding = paddingValues,
        content = content,
    ) else Column(modifier = modifier.padding(paddingValues)) { content() }
}

@Composable
fun ViewDelimiter(padding: PaddingValues = ViewDelimiterDefaultPadding) {
    // The padding goes around the divider, 2.5 units above and below by default.
    Divider(modifier = Modifier.padding(padding))
}
