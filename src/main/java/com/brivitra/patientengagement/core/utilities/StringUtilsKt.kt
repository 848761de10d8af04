/*
 * Swaps between the two base64 alphabets by character substitution, stripping padding one way and
 * restoring it the other, so the two functions undo each other.
 */
package com.brivitra.patientengagement.core.utilities

/**
 * The two base64 spellings of passkey data: WebAuthn JSON carries binary values in base64url
 * without padding, the server's calls carry them in standard base64.
 */
object StringUtilsKt {

    /** Standard base64 to base64url without padding. Null stays null. */
    @JvmStatic
    fun toBase64Url(value: String?): String? =
        value?.replace('+', '-')?.replace('/', '_')?.trimEnd('=')

    /** Base64url, with or without padding, to padded standard base64. Null stays null. */
    @JvmStatic
    fun fromBase64Url(value: String?): String? {
        if (value == null) return null
        val base64 = value.replace('-', '+').replace('_', '/')
        // Pads to a multiple of four: "a-b_cd" becomes "a+b/cd==", since (4 - 6 % 4) % 4 is 2; a
        // length already divisible by four gets no padding.
        return base64 + "=".repeat((4 - base64.length % 4) % 4)
    }
}
