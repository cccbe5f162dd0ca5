package dev.fenletia.slickpay.client

import dev.fenletia.slickpay.models.ContactResponse
import dev.fenletia.slickpay.models.CreateContactRequest
import dev.fenletia.slickpay.models.SlickPayError
import dev.fenletia.slickpay.models.SlickPayException
import io.ktor.client.call.body
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class SlickPayClient internal constructor(
    private val apiKey: String,
    sandbox: Boolean,
    enableLogging: Boolean,
    engine: HttpClientEngine?,
    private val baseUrlOverride: String? = null,
    private val timeoutMillis: Long? = null,
) : AutoCloseable {
    /**
     * An explicit base URL override wins; the sandbox flag only picks between the built-in hosts
     * when no override is given.
     */
    private val base: String = baseUrlOverride ?: if (sandbox) baseUrlSandbox else baseUrlLive

    /**
     * Built once, so every request from this client sends the same bearer header.
     */
    private val auth = "Bearer $apiKey"

    /**
     * /users — Contacts.
     */
    inner class ContactsClient internal constructor() {
        /**
         * Returns a parsed contact only on 2xx responses.
         */
        suspend fun create(request: CreateContactRequest): ContactResponse {
            val path = "/api/v2/users/contacts"
            val builder = HttpRequestBuilder().apply {
                url(base + path)
                method = HttpMethod.Post
                header(HttpHeaders.Authorization, auth)
                header(HttpHeaders.Accept, ContentType.Application.Json)
                contentType(ContentType.Application.Json)
                setBody<Any>(request)
            }
            val response = HttpStatement(builder, http).execute()
            return if (response.status.isSuccess()) {
                response.body()
            } else {
                // Fall back to the status description when the error body can't be read
                val error = runCatching { response.body<SlickPayError>() }
                    .getOrElse { SlickPayError(message = response.status.description) }
                // Any non-2xx status throws, carrying the numeric code plus either the parsed
                // error body or one holding only the status description.
                throw SlickPayException(response.status.value, error)
            }
        }
    }

}
