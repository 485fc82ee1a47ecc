/*
 * Click handler for the disabled active button; invoking it does nothing.
 */
package compose.views

val DisabledActiveButtonClick = {
}
