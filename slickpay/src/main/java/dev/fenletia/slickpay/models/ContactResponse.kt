package dev.fenletia.slickpay.models

import kotlinx.serialization.Serializable

/**
 * The SlickPay API's response for a contact.
 * @property success 1 if successful, 0 otherwise.
 * @property message An error message if success is 0.
 * @property uuid The contact UUID (on SlickPay side).
 * @property data Contact's data.
 */
@Serializable
data class ContactResponse(
    val success: Int,
    val message: String? = null,
    val uuid: String? = null,
    val data: Contact? = null
)
