/*
 * Serializable reply model; only success is required, and every other field falls back to null
 * when missing from decoded JSON.
 */
package dev.fenletia.slickpay.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class AggregationResponse(
    val success: Int,
    val message: String? = null,
    val id: Long? = null,
    val url: String? = null,
    val completed: Int? = null,
    val data: JsonElement? = null,
)
