/*
 * Parses the bundled list of third-party libraries and their licences from JSON into data classes
 * whose fields all default to empty values.
 */
package com.jetbrains.toolbox.datamodel

import com.fasterxml.jackson.core.JacksonException
import com.fasterxml.jackson.module.kotlin.readValue
import com.jetbrains.toolbox.jsonMapper
import org.tinylog.kotlin.Logger

data class ThirdPartyLicense(val name: String = "", val url: String = "")

data class ThirdPartyLibrary(val name: String = "", val url: String = "", val version: String = "", val license: ThirdPartyLicense = ThirdPartyLicense())

/** Reads the bundled list of third-party libraries: a JSON array of [ThirdPartyLibrary]; anything else gives no entries. */
fun parseThirdPartyLibraries(json: String): List<ThirdPartyLibrary> = try {
    jsonMapper.readValue(json)
} catch (e: JacksonException) {
    Logger.warn { "The third-party software list cannot be read: ${e.message}" }
    emptyList()
}
