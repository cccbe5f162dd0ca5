/*
 * Closes the wrapped SlickPayClient when Spring destroys this bean on context shutdown.
 */
package dev.fenletia.slickpay.spring

import dev.fenletia.slickpay.client.SlickPayClient
import org.springframework.beans.factory.DisposableBean

class SlickPayClientLifecycle(private val client: SlickPayClient) : DisposableBean {
    override fun destroy() = client.close()
}
