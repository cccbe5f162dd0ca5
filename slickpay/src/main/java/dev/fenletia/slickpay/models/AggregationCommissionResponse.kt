/*
 * Holds a serializable commission response with overall amount, commission and total figures, plus
 * a list of per-contact commission entries.
 */
package dev.fenletia.slickpay.models

import kotlinx.serialization.Serializable

@Serializable
data class AggregationCommissionResponse(
    val success: Int,
    val amount: Long,
    val commission: Long,
    val total: Long,
    val contacts: List<AggregationContactCommission>
)
