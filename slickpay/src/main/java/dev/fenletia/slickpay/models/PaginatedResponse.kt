package dev.fenletia.slickpay.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * One page of a list call; data holds the page's items.
 */
@Serializable
data class PaginatedResponse<T>(
    val data: List<T>,
)

/** The unpaid invoices, listed like [PaginatedResponse] pages of raw invoices. */
typealias PendingInvoiceResponse = PaginatedResponse<JsonElement>
