/*
 * Serializable error payload: a message plus optional per-key message lists.
 */
package dev.fenletia.slickpay.models

import kotlinx.serialization.Serializable

@Serializable
data class SlickPayError(
    val message: String,
    val errors: Map<String, List<String>>? = null,
)
