/*
 * Two-value serializable enum, encoded in JSON as the lowercase strings given by SerialName.
 */
package dev.fenletia.slickpay.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AggregationType {
    @SerialName("percentage")
    PERCENTAGE,

    @SerialName("amount")
    AMOUNT,
}
