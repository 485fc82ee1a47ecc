/*
 * A click handler object whose invoke does nothing when the button is pressed.
 */
package compose.views

internal object ActiveButtonClick : Function0<Unit> {
  override fun invoke() {
  }
}
