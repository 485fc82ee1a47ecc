package compose.views

val Action4 = {
}
