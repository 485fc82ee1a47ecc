package compose.views

private object ControlsRenderRowLambda: () -> Unit {

    override fun invoke() {
    }
}
