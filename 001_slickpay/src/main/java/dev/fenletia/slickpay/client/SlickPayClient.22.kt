package dev.fenletia.slickpay.client

import dev.fenletia.slickpay.models.InvoiceResponse
import dev.fenletia.slickpay.models.SlickPayError
import dev.fenletia.slickpay.models.SlickPayException
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess

// InvoicesClient.get builds the authorised GET request for one invoice, returns the body on success,
// and otherwise throws a SlickPayException carrying the error body or the status text.
public class SlickPayClient : AutoCloseable {

    private val base: String
    private val auth: String

    /**
     * Inner, so it uses the outer client's base, auth and http.
     */
    public inner class InvoicesClient internal constructor() {

        public suspend fun get(id: String): InvoiceResponse {
            val r = http.get(base + "/api/v2/users/invoices/$id") {
                header(HttpHeaders.Authorization, auth)
                header(HttpHeaders.Accept, ContentType.Application.Json)
                contentType(ContentType.Application.Json)
            }
            // Any 2xx status decodes the body as InvoiceResponse.
            if (r.status.isSuccess()) return r.body()
            // If the error body can't be decoded as SlickPayError, the status description is used
            // instead, so the exception always carries an error.
            val err = runCatching { r.body<SlickPayError>() }.getOrElse { SlickPayError(r.status.description) }
            throw SlickPayException(r.status.value, err)
        }

    }

}
