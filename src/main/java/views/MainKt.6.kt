package views

var keyMode = 0

// XORs each char with the given key combined with a repeating 7-step key cycle.
private fun decode(i: Int, cs: CharArray): String {
    val length: Int = cs.size
    // Overwrites the caller's array in place.
    for (i2 in 0 until length) {
        cs[i2] = (cs[i2].code xor (i xor when (i2 % 7) {
            0 -> 70
            1 -> 4
            2 -> 31
            3 -> 44
            4 -> 64
            5 -> 24
            else -> 57
        })).toChar()
    }
    // intern() makes equal results share one String instance.
    return String(cs).intern()
}

// A single-char string has its one char XOR-ed with 0x39.
private fun toCharArray(s: String): CharArray {
    val cs = s.toCharArray()
    // An empty string reaches cs[0] and throws ArrayIndexOutOfBoundsException.
    if (cs.size < 2) {
        cs[0] = (cs[0].code xor 0x39).toChar()
    }
    return cs
}

private lateinit var lookupStrings: Array<String>

fun defaultKey(): Int {
    if (keyMode == 0) {
        return 57
    }
    return 0
}
