/*
 * Request body for a partial contact update; SlickPayStub merges only its non-null fields into the
 * stored contact, keeping the rest.
 */
package dev.fenletia.slickpay.models

import kotlinx.serialization.Serializable

@Serializable
data class UpdateContactRequest(
    val rib: String? = null,
    val title: String? = null,
    val firstname: String? = null,
    val lastname: String? = null,
    val phone: String? = null,
    val email: String? = null,
    val address: String? = null,
)
