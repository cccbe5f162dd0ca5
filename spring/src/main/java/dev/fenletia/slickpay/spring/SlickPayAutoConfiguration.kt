/*
 * Builds a SlickPayClient from the bound slickpay properties, but only when slickpay.api-key is
 * configured, and registers a lifecycle bean that closes that client when the context shuts down.
 * A user-defined SlickPayClient bean replaces the built one, yet still gets closed by the
 * lifecycle bean.
 */
package dev.fenletia.slickpay.spring

import dev.fenletia.slickpay.client.SlickPayClient
import org.springframework.boot.autoconfigure.AutoConfiguration
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.boot.context.properties.EnableConfigurationProperties
import org.springframework.context.annotation.Bean

@AutoConfiguration
@EnableConfigurationProperties(SlickPayProperties::class)
@ConditionalOnProperty(prefix = "slickpay", name = ["api-key"])
class SlickPayAutoConfiguration(private val properties: SlickPayProperties) {

    @Bean
    @ConditionalOnMissingBean
    fun slickPayClient(): SlickPayClient {
        // The property condition only checks that the key is present, so a blank value is rejected
        // here at bean creation.
        require(properties.apiKey.isNotBlank()) { "slickpay.api-key must not be blank" }
        return SlickPayClient(apiKey = properties.apiKey, baseUrl = properties.baseUrl)
    }

    @Bean
    fun slickPayClientLifecycle(client: SlickPayClient): SlickPayClientLifecycle =
        SlickPayClientLifecycle(client)
}
