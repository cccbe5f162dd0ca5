/*
 * Carries an integer success code and whole-number amount and commission for
 * kotlinx.serialization.
 */
package dev.fenletia.slickpay.models

import kotlinx.serialization.Serializable

@Serializable
data class CommissionResponse(
    val success: Int,
    val amount: Long,
    val commission: Long
)
