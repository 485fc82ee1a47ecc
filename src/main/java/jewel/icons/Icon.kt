package jewel.icons

/**
 * Receiver of the icon vectors in [jewel.icons.icon].
 */
object Icon
