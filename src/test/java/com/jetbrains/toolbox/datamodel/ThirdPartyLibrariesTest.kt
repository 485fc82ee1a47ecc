package com.jetbrains.toolbox.datamodel

import org.junit.Assert.assertEquals
import org.junit.Test

class ThirdPartyLibrariesTest {
    @Test
    fun readsTheLibrariesAndGivesNoneForAnythingElse() {
        val json = """[{"name": "lib", "url": "http://127.0.0.1/lib", "version": "1.0", "license": {"name": "MIT", "url": "http://127.0.0.1/mit"}}]"""
        assertEquals(listOf(ThirdPartyLibrary("lib", "http://127.0.0.1/lib", "1.0", ThirdPartyLicense("MIT", "http://127.0.0.1/mit"))), parseThirdPartyLibraries(json))
        // the list's resource path is hidden: the class loader gives a folder listing or nothing
        assertEquals(emptyList<ThirdPartyLibrary>(), parseThirdPartyLibraries("META-INF\ncom\n"))
        assertEquals(emptyList<ThirdPartyLibrary>(), parseThirdPartyLibraries(""))
    }
}
