/*
 * Holds the slickpay.api-key and slickpay.base-url settings, with defaults used when either
 * property is left unset.
 */
package dev.fenletia.slickpay.spring

import org.springframework.boot.context.properties.ConfigurationProperties

@ConfigurationProperties(prefix = "slickpay")
data class SlickPayProperties(
    val apiKey: String = "YOUR_SLICKPAY_API_KEY",
    val baseUrl: String = "https://prodapi.slick-pay.com",
)
