/*
 * There is a single method, reported by name, so the constant's name must match the server's text.
 */
package com.brivitra.patientengagement.authentication.models

/**
 * How the server encrypts the session ticket of a signed-in user. The server reports it by name;
 * a user whose ticket uses any other method has none of these.
 */
enum class TicketEncryptionMethod {
    OAUTH2_WITH_AES128
}
