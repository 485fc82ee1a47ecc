package compose.views

val Action5 = {
}
