package views

private var state: Int = 0

// Table of decoded strings, built chunk by chunk when the class loads.
private val lookupStrings: Array<String?> = run {
    val lookup = arrayOfNulls<String>(35)
    var idx = 0
    var string = ""
    var length = "".length
    updateState(0)
    var chunkLength = '2'.code
    var position = -1
    outer@ while (true) {
        var key = 31
        position++
        var index = string.substring(position, position + chunkLength)
        var flag = -1
        while (true) {
            val d = decode(key, unpackChars(index))
            if (flag == 0) {
                lookup[idx++] = d
                position += chunkLength
                if (position < length) {
                    chunkLength = string[position].code
                } else {
                    break@outer
                }
            } else {
                lookup[idx++] = d
                position += chunkLength
                if (position < length) {
                    chunkLength = string[position].code
                    continue@outer
                }
                // First table done; switch to the second one.
                string = ""
                length = "".length
                chunkLength = 6
                position = -1
            }
            key = 80
            position++
            index = string.substring(position, position + chunkLength)
            flag = 0
        }
    }
    lookup
}
