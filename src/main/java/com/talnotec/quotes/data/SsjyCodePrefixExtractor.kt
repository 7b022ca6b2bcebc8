/*
 * Keeps the part of a code before its first dot, so 600000.SH gives 600000; a code without a dot
 * is returned whole.
 */
package com.talnotec.quotes.data

internal object SsjyCodePrefixExtractor : (String) -> CharSequence {
    override fun invoke(code: String) = code.substringBefore(".")
}
