/*
 * Serializable request body holding an aggregation's type, a Long total and its contacts.
 */
package dev.fenletia.slickpay.models

import kotlinx.serialization.Serializable

@Serializable
data class CreateAggregationRequest(
    val type: AggregationType,
    val total: Long,
    val contacts: List<AggregationContact>
)
