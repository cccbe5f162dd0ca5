package dev.fenletia.slickpay.models

import kotlinx.serialization.Serializable

/**
 * Request body for creating an account; every field lacks a default, so decoding fails if any key
 * is absent.
 */
@Serializable
data class CreateAccountRequest(
    /**
     * The account's RIB number.
     */
    val rib: String,

    /**
     * The account title associated with the RIB (e.g., Name of the account owner).
     */
    val title: String,

    /**
     * The first name of the user.
     */
    val firstname: String,

    /**
     * The last name of the user.
     */
    val lastname: String,

    /**
     * The address of the user.
     */
    val address: String,

    /**
     * 1 means this RIB will be used as the default one, 0 otherwise
     */
    val default: Int
)
