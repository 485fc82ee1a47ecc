package compose.views

// Flow flags the gallery rows (KitchenSink6..9) test; they always run their whole content.
@Suppress("ClassName")
internal object `ComposableSingletons$KitchenSinkKt` {
    fun flowFlag(): Int = 0

    fun invertedFlowFlag(): Int = 1
}

