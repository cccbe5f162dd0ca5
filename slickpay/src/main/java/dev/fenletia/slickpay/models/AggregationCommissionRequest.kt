/*
 * Serializable commission request holding an AggregationType, a Long total and AggregationContact
 * entries, all required.
 */
package dev.fenletia.slickpay.models

import kotlinx.serialization.Serializable

@Serializable
data class AggregationCommissionRequest(
    val type: AggregationType,
    val total: Long,
    val contacts: List<AggregationContact>,
)
