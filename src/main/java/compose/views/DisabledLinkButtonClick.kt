/*
 * Click handler for the disabled link button; invoking it does nothing.
 */
package compose.views

val DisabledLinkButtonClick = {
}
