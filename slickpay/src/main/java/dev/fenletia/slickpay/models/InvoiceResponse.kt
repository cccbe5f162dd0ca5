package dev.fenletia.slickpay.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Only success is required; any other absent key decodes as null.
 */
@Serializable
data class InvoiceResponse(
    val success: Int,
    val message: String? = null,
    val id: Long? = null,
    val url: String? = null,
    val completed: Int? = null,
    val data: JsonElement? = null
)

/** A verified invoice; completed tells whether it is paid. */
typealias VerifyInvoiceResponse = InvoiceResponse
