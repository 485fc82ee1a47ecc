/*
 * Click handler for the disabled outline button; invoking it does nothing.
 */
package compose.views

val DisabledOutlineButtonClick = {
}
