/*
 * Serializable record pairing a uuid with a Long amount and Long commission.
 */
package dev.fenletia.slickpay.models

import kotlinx.serialization.Serializable

@Serializable
data class AggregationContactCommission(
    val uuid: String,
    val amount: Long,
    val commission: Long,
)
