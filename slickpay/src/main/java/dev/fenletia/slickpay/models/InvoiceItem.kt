package dev.fenletia.slickpay.models

import kotlinx.serialization.Serializable

/**
 * All three fields lack defaults, so decoding fails when any is missing.
 */
@Serializable
data class InvoiceItem(
    /**
     * The name of the product or the item.
     */
    val name: String,

    /**
     * Price of the product or the item.
     */
    val price: Long,

    /**
     * Quantity of the product or the item.
     */
    val quantity: Int
)
