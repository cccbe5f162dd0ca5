package dev.fenletia.slickpay.models

import kotlinx.serialization.Serializable

/**
 * Request body for creating a transfer. Only amount is required; the other fields default to null.
 */
@Serializable
data class CreateTransferRequest(
    val amount: Long,
    val url: String? = null,
    val account: String? = null,
)
