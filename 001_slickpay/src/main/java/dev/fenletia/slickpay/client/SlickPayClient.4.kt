package dev.fenletia.slickpay.client

import dev.fenletia.slickpay.models.AccountResponse
import dev.fenletia.slickpay.models.CreateAccountRequest
import dev.fenletia.slickpay.models.SlickPayError
import dev.fenletia.slickpay.models.SlickPayException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

public class SlickPayClient(
    private val apiToken: String,
    environment: Environment = Environment.SANDBOX,
    httpClient: HttpClient? = null,
) : AutoCloseable {

    private val base: String = environment.baseUrl.trimEnd('/')
    /**
     * The header value is built once here and reused on every request.
     */
    private val auth: String = "Bearer $apiToken"

    // Sends an authorized JSON request; a non-success status becomes a SlickPayException,
    // falling back to the status description when the error body can't be read.
    private suspend inline fun <reified T> request(
        method: HttpMethod,
        path: String,
        block: HttpRequestBuilder.() -> Unit = {},
    ): T {
        val response = http.request(base + path) {
            this.method = method
            header(HttpHeaders.Authorization, auth)
            header(HttpHeaders.Accept, ContentType.Application.Json)
            contentType(ContentType.Application.Json)
            // The caller's block runs after the defaults, so it can attach a body or further
            // headers.
            block()
        }
        if (!response.status.isSuccess()) {
            val error = runCatching { response.body<SlickPayError>() }
                .getOrElse { SlickPayError(message = response.status.description) }
            throw SlickPayException(response.status.value, error)
        }
        return response.body()
    }

    /** Accounts API. Base path: `/api/v2/users/accounts`. */
    public inner class AccountsClient internal constructor() {

        /** Creates an account from [request]. */
        public suspend fun create(request: CreateAccountRequest): AccountResponse =
            request(HttpMethod.Post, "/api/v2/users/accounts") {
                setBody<Any>(request)
            }
    }

}
