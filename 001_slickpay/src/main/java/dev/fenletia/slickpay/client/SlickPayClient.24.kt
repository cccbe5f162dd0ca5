package dev.fenletia.slickpay.client

import dev.fenletia.slickpay.models.InvoiceResponse
import dev.fenletia.slickpay.models.SlickPayError
import dev.fenletia.slickpay.models.SlickPayException
import dev.fenletia.slickpay.models.UpdateInvoiceRequest
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class SlickPayClient : AutoCloseable {
    /**
     * Inner, so it uses the outer client's http, base and auth.
     */
    inner class InvoicesClient {
        /**
         * Sends the request as a PUT to the invoice with this id. Returns the parsed invoice, or
         * throws SlickPayException carrying the HTTP status code.
         */
        suspend fun update(id: String, request: UpdateInvoiceRequest): InvoiceResponse {
            val response = http.request {
                url("$base/api/v2/users/invoices/$id")
                method = HttpMethod.Put
                header(HttpHeaders.Authorization, auth)
                header(HttpHeaders.Accept, ContentType.Application.Json)
                contentType(ContentType.Application.Json)
                setBody<Any>(request)
            }
            // Only 2xx statuses are decoded as an invoice. Every other status ends in the
            // exception below.
            if (response.status.isSuccess()) return response.body<InvoiceResponse>()
            // Fall back to the status description when the error body can't be read
            val err = runCatching { response.body<SlickPayError>() }
                .getOrElse { SlickPayError(response.status.description) }
            throw SlickPayException(response.status.value, err)
        }
    }
}
