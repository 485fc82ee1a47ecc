/*
 * Holds a top-level lambda of type () -> Unit that does nothing when invoked.
 */
package compose.views

val Action6 = {
}
