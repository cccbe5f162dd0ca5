package dev.fenletia.slickpay.client

import dev.fenletia.slickpay.models.AccountResponse
import dev.fenletia.slickpay.models.SlickPayError
import dev.fenletia.slickpay.models.SlickPayException
import dev.fenletia.slickpay.models.UpdateAccountRequest

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

public class SlickPayClient public constructor(
    accessToken: String,
    baseUrl: String = DEFAULT_BASE_URL,
) : AutoCloseable
{
    // The token is trimmed so a stray space or newline never ends up inside the Authorization
    // header.
    private val auth: String = "Bearer ${accessToken.trim()}"

    private val base: String = baseUrl.trimEnd('/')

    public inner class AccountsClient {
        /**
         * Update an existing account. Returns the account record.
         */
        public suspend fun update(uuid: String, request: UpdateAccountRequest): AccountResponse =
            roundTrip(HttpMethod.Put, "/api/v2/users/accounts/${uuid}", request)
    }

    /** The HttpClient that sends all requests. */
    internal val http: HttpClient

    /** Execute a request against [base] and return the decoded body or throw [SlickPayException]. */
    private suspend inline fun <reified T : Any> roundTrip(
        method: HttpMethod,
        path: String,
        body: Any?,
    ): T {
        val response: HttpResponse = http.request(base + path) {
            this.method = method
            header(HttpHeaders.Authorization, auth)
            header(HttpHeaders.Accept, ContentType.Application.Json)
            contentType(ContentType.Application.Json)
            // A null body sends no payload, though the JSON Content-Type header is still set.
            if (body != null) {
                setBody(body)
            }
        }
        if (response.status.isSuccess()) {
            return response.body<T>()
        }
        // Map error responses to the typed SlickPayError body when possible.
        val error = runCatching { response.body<SlickPayError>() }
            .getOrElse { SlickPayError(response.status.description) }
        // The numeric status code goes with the error so callers can tell failures apart.
        throw SlickPayException(response.status.value, error)
    }
}
