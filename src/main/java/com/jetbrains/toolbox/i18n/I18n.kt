/*
 * Holds the app-wide translator, built for each UI language over an empty catalogue tagged with
 * that language's locale. tra fills placeholders pair by pair through toString, so tra("Hi {who}",
 * "who" to null) gives "Hi null", and a value holding a later pair's placeholder is filled in too.
 */
package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.datamodel.UILanguage
import org.xnap.commons.i18n.I18n
import java.util.ListResourceBundle
import java.util.Locale

/** The current translator; [com.jetbrains.toolbox.SettingsManager] replaces it when the language changes. */
var i18n: I18n = createI18n(UILanguage.Default)

/** No message catalogue ships with the app: every text is its own translation. */
private class EmptyCatalogue(private val locale: Locale) : ListResourceBundle() {
    override fun getContents(): Array<Array<Any>> = emptyArray()

    override fun getLocale(): Locale = locale
}

/**
 * Each call makes a new translator. Callers must assign it to i18n for it to take effect.
 */
fun createI18n(language: UILanguage): I18n = I18n(EmptyCatalogue(language.locale))

/** Translates [key] and puts each named value in place of its `{name}`. */
fun I18n.tra(key: String, vararg args: Pair<String, Any?>): String =
    args.fold(tr(key)) { text, (name, value) -> text.replace("{$name}", value.toString()) }
