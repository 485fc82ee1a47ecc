@file:JvmName("CompatKt")

package androidx.compose.ui.graphics.vector

// Shared two-slot int array, exposed through the accessor pair below.
private var XmlUtilExa: IntArray? = IntArray(2)

public fun XmlUtilExa(value: IntArray?) {
    XmlUtilExa = value
}

public fun XmlUtilExa(): IntArray? = XmlUtilExa
