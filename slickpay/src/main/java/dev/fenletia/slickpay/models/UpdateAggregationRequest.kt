/*
 * Serializable data class bundling an aggregation type, a Long total and contacts.
 */
package dev.fenletia.slickpay.models

import kotlinx.serialization.Serializable

@Serializable
public data class UpdateAggregationRequest(
    val type: AggregationType,
    val total: Long,
    val contacts: List<AggregationContact>,
)
