package compose.views

internal object Action25 : Function0<Unit> {
  override fun invoke() {
  }
}
