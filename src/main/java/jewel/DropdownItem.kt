/*
 * Holds a dropdown entry's value, enabled flag and row content, with one shared, disabled,
 * empty-string entry as delimiter.
 */
package jewel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

public class DropdownItem<T : Any?>(
    public val value: T,
    public val enabled: Boolean = true,
    public val content: @Composable RowScope.() -> Unit,
) {
    public companion object {
        /**
         * One instance serves every caller; it is disabled and its content lambda draws nothing.
         */
        public val delimiter: DropdownItem<String> = DropdownItem("", false) {}
    }
}
