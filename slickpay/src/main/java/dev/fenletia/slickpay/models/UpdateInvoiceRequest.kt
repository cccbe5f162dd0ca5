/*
 * Optional invoice fields, made serializable with kotlinx.serialization, for an update request.
 */
package dev.fenletia.slickpay.models

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so any subset can be set.
 */
@Serializable
data class UpdateInvoiceRequest(
    val amount: Long? = null,
    val url: String? = null,
    val uuid: String? = null,
    val note: String? = null,
    val items: List<InvoiceItem>? = null,
)
