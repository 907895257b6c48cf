/*
 * Formats one byte as two lowercase hex digits, used when building SHA-256 strings.
 */
package com.jalrano.mobile

internal val HexFormatter: (Byte) -> String = object : (Byte) -> String {
    // Negative bytes still give two digits; for example, -1 becomes "ff".
    override fun invoke(value: Byte): String = String.format("%02x", value)
}
