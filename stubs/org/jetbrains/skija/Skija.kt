// Stands in for Skija (org.jetbrains.skija), which Compose 1.x replaced by Skia (org.jetbrains.skia) under the same names.
package org.jetbrains.skija

typealias Image = org.jetbrains.skia.Image
typealias Codec = org.jetbrains.skia.Codec
typealias Data = org.jetbrains.skia.Data
