package compose.views

val Action26 = {
}
