/*
 * A (String) -> Unit handler that ignores the value it is given.
 */
package compose.views

internal object DisabledDropdownItemClick: (String) -> Unit {
    override fun invoke(value: String) {
    }
}
