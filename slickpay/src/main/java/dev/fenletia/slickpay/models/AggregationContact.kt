/*
 * Pairs a contact uuid with a Long amount, serializable through kotlinx.serialization.
 */
package dev.fenletia.slickpay.models

import kotlinx.serialization.Serializable

@Serializable
data class AggregationContact(
    val uuid: String,
    val amount: Long,
)
