package compose.views

val Action3 = {
}
