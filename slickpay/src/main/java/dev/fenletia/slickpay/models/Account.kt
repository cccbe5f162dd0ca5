package dev.fenletia.slickpay.models

import kotlinx.serialization.Serializable

/**
 * A bank account of the user: the fields of [CreateAccountRequest] plus the uuid the API gave it.
 */
@Serializable
data class Account(
    val uuid: String,
    val rib: String,
    val title: String,
    val firstname: String,
    val lastname: String,
    val address: String,
    val default: Int,
)
