package compose.views

internal object ControlsRenderRowLambda: () -> Unit {

    override fun invoke() {
    }
}
