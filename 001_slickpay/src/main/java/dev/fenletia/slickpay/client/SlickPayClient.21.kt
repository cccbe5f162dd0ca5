package dev.fenletia.slickpay.client

import dev.fenletia.slickpay.models.CreateInvoiceRequest
import dev.fenletia.slickpay.models.InvoiceResponse
import dev.fenletia.slickpay.models.SlickPayError
import dev.fenletia.slickpay.models.SlickPayException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json

public class SlickPayClient(
    baseUrl: String,
    credentials: String,
) : AutoCloseable {
    private val base = baseUrl.trimEnd('/')
    private val auth = credentials

    /** Shared Ktor client with `ContentNegotiation` and kotlinx JSON. */
    internal val http: HttpClient = HttpClient {
        install(ContentNegotiation) {
            json(SlickPayJson.codec)
        }
    }

    /** `POST /api/v2/users/invoices`. */
    public inner class InvoicesClient internal constructor() {
        public suspend fun create(request: CreateInvoiceRequest): InvoiceResponse {
            val response = http.post("$base/api/v2/users/invoices") {
                // The credentials string is sent unchanged as the whole Authorization value, and
                // no scheme prefix is added here.
                header(HttpHeaders.Authorization, auth)
                header(HttpHeaders.Accept, ContentType.Application.Json)
                contentType(ContentType.Application.Json)
                setBody<Any>(request)
            }
            if (response.status.isSuccess()) {
                return response.body<InvoiceResponse>()
            }
            // Non-2xx: parse the body as a SlickPayError; fall back to the status
            // description when the body can't be read.
            val err = runCatching { response.body<SlickPayError>() }
                .getOrElse { SlickPayError(message = response.status.description) }
            // The numeric HTTP status travels with the parsed or fallback error, so callers still
            // get it when the body was unreadable.
            throw SlickPayException(response.status.value, err)
        }
    }
}
