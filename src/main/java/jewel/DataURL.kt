package jewel

import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Base64

/**
 * Dead-simple & useful representation for a Data URL
 */
internal data class DataURL(val mediaType: String, val isBase64: Boolean, val data: String) {

    // Base64 payloads are tried as URL-safe first, then as standard Base64
    fun rawData(): ByteArray = if (isBase64) {
        try {
            Base64.getUrlDecoder().decode(data)
        } catch (_: IllegalArgumentException) {
            Base64.getDecoder().decode(data)
        }
    } else {
        URLDecoder.decode(data, StandardCharsets.UTF_8).toByteArray(StandardCharsets.UTF_8)
    }
}
