package compose.views

internal object KitchenSinkControls8Lambda2: (String) -> Unit {
    override fun invoke(value: String) {
    }
}
