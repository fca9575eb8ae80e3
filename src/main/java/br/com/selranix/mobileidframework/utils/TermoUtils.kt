/*
 * Holds one preference key name and the two integer values that key selects between.
 */
package br.com.selranix.mobileidframework.utils

object TermoUtils {
    val TERMO_PREF_SELECTION = "TERMO_PREF_SELECTION"
    val TERMO_PREF_PROD = 0
    val TERMO_PREF_HOMOLOG = 1
}
