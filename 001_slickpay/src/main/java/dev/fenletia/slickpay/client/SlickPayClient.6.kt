package dev.fenletia.slickpay.client

import dev.fenletia.slickpay.models.AccountResponse
import dev.fenletia.slickpay.models.SlickPayError
import dev.fenletia.slickpay.models.SlickPayException
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/**
 * Asynchronous HTTP client for Slick Pay.
 * Every API method is a suspending function. Failures throw [SlickPayException].
 */
class SlickPayClient private constructor(
    internal val http: HttpClient,
    private val base: String,
    private val auth: String,
) : AutoCloseable {

    inner class AccountsClient internal constructor() {
        /** An account of the user by its [uuid]. */
        suspend fun get(uuid: String): AccountResponse =
            this@SlickPayClient.get("/api/v2/users/accounts/$uuid")
    }

    /**
     * Both functions are inline with reified T so that body<T>() can know the target type at
     * runtime.
     */
    private suspend inline fun <reified T> get(path: String): T = request(HttpMethod.Get, path)

    // A non-2xx response becomes a SlickPayException; an unreadable error body falls back to the status text.
    private suspend inline fun <reified T> request(method: HttpMethod, path: String): T {
        // Paths start with "/", so a base ending in "/" would produce a double slash.
        val response: HttpResponse = http.request(base + path) {
            this.method = method
            // The auth value is sent exactly as given; no scheme prefix is added here.
            header("Authorization", auth)
            header("Accept", ContentType.Application.Json)
            contentType(ContentType.Application.Json)
        }
        if (response.status.isSuccess()) return response.body()
        val error = runCatching { response.body<SlickPayError>() }
            .getOrElse { SlickPayError(response.status.description) }
        // The HTTP status code travels with the exception.
        throw SlickPayException(response.status.value, error)
    }
}
