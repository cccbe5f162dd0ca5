/*
 * Serializable request body for a contact: rib, firstname, lastname and address are required,
 * while title, phone and email default to null.
 */
package dev.fenletia.slickpay.models

import kotlinx.serialization.Serializable

@Serializable
data class CreateContactRequest(
    val rib: String,
    val title: String? = null,
    val firstname: String,
    val lastname: String,
    val phone: String? = null,
    val email: String? = null,
    val address: String
)
