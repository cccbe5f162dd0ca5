/*
 * Serializable account reply; only success is required, while message, uuid and data default to
 * null.
 */
package dev.fenletia.slickpay.models

import kotlinx.serialization.Serializable

@Serializable
data class AccountResponse(
    val success: Int,
    val message: String? = null,
    val uuid: String? = null,
    val data: Account? = null,
)
