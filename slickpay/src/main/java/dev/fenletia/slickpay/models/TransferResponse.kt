/*
 * Serializable model of a transfer response.
 */
package dev.fenletia.slickpay.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Every field but success defaults to null; data stays an untyped JsonElement.
 */
@Serializable
data class TransferResponse(
    val success: Int,
    val message: String? = null,
    val id: Long? = null,
    val url: String? = null,
    val completed: Int? = null,
    val data: JsonElement? = null,
)
