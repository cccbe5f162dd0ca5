package dev.fenletia.slickpay.models

import kotlinx.serialization.Serializable

/**
 * A contact of the user: the fields of [CreateContactRequest] plus the uuid the API gave it.
 */
@Serializable
data class Contact(
    val uuid: String,
    val rib: String,
    val title: String? = null,
    val firstname: String,
    val lastname: String,
    val phone: String? = null,
    val email: String? = null,
    val address: String,
)
