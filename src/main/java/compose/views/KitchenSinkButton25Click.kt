package compose.views

internal object KitchenSinkButton25Click : Function0<Unit> {
  override fun invoke() {
  }
}
