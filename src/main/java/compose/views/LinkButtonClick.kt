/*
 * An empty click lambda that LinkButtonRow passes, so its button does nothing.
 */
package compose.views

val LinkButtonClick = {
}
