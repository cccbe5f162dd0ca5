package dev.fenletia.slickpay.client

import dev.fenletia.slickpay.models.CommissionResponse
import dev.fenletia.slickpay.models.SlickPayError
import dev.fenletia.slickpay.models.SlickPayException
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class SlickPayClient internal constructor(
    private val base: String,
    private val auth: String
) : AutoCloseable {
    /**
     * Inner so requests reuse the outer client's base and auth.
     */
    inner class InvoicesClient {
        /**
         * Any non-2xx status throws SlickPayException carrying the numeric status code.
         */
        suspend fun calculateCommission(amount: Long): CommissionResponse =
            with(
                http.post("$base/api/v2/users/invoices/commission") {
                    // auth is sent verbatim as the Authorization header, so it must already carry
                    // any scheme prefix.
                    header(HttpHeaders.Authorization, auth)
                    header(HttpHeaders.Accept, ContentType.Application.Json)
                    contentType(ContentType.Application.Json)
                    setBody<Any>(mapOf("amount" to amount))
                }
            ) {
                // An unreadable error body falls back to the HTTP status description.
                if (status.isSuccess()) call.body()
                else runCatching { call.body<SlickPayError>() }.getOrElse { SlickPayError(status.description) }
                    .let { throw SlickPayException(status.value, it) }
            }
    }
}
