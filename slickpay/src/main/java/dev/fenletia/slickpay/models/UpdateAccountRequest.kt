/*
 * Request body for a partial account update; SlickPayStub merges only its non-null fields into the
 * stored account.
 */
package dev.fenletia.slickpay.models

import kotlinx.serialization.Serializable

@Serializable
data class UpdateAccountRequest(
    val rib: String? = null,
    val title: String? = null,
    val firstname: String? = null,
    val lastname: String? = null,
    val address: String? = null,
    val default: Int? = null,
)
