package dev.fenletia.slickpay.models

import kotlinx.serialization.Serializable

/**
 * Update transfer request.
 *
 * @property amount The new amount of the transfer.
 * @property url The URL to update.
 * @property account The account to update.
 */
@Serializable
data class UpdateTransferRequest(
    val amount: Long? = null,
    val url: String? = null,
    val account: String? = null,
)
