package dev.fenletia.slickpay.client

import dev.fenletia.slickpay.models.SlickPayError
import dev.fenletia.slickpay.models.SlickPayException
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

class SlickPayClient(
    apiKey: String,
    publicKey: String,
    baseUrl: String,
) : AutoCloseable {

    /**
     * Trailing slashes are removed because every path starts with "/", so "api/" plus "/merchant"
     * gives "api/merchant" rather than "api//merchant".
     */
    private val base = baseUrl.trimEnd('/')
    /**
     * Built once and sent unchanged on every request.
     */
    private val auth = "GlobalPay api_key=$apiKey public_key=$publicKey"

    /**
     * Perform a PUT request. [body], when not null, is sent as the request body; the response
     * is deserialised into [T].
     * Convenience wrapper around the generic [request] for `PUT`.
     */
    private suspend inline fun <reified T> put(path: String, body: Any? = null): T = request(HttpMethod.Put, path) {
        // A null body is skipped, so the request is sent without one.
        if (body != null) setBody(body)
    }

    /**
     * Perform a DELETE request.
     * Convenience wrapper around the generic [request] for `DELETE`.
     */
    private suspend inline fun <reified T> delete(path: String): T = request(HttpMethod.Delete, path) {}

    /**
     * Core request dispatcher. Sets the auth header, the `Accept: application/json`
     * header and the JSON content type, applies [block] (typically adding a body), invokes it
     * through the underlying [http] client, and either deserialises the response into [T] or
     * throws [SlickPayException] on a non-2xx status.
     *
     * The exception carries the parsed error envelope, or one built from the status
     * description when the error body cannot be read.
     *
     * @param method HTTP method.
     * @param path Relative path appended to [base], e.g. `"/merchant"`.
     * @param block Adds headers/body to the request.
     */
    private suspend inline fun <reified T> request(
        method: HttpMethod,
        path: String,
        block: HttpRequestBuilder.() -> Unit,
    ): T {
        val resp = http.request(base + path) {
            this.method = method
            header(HttpHeaders.Authorization, auth)
            header(HttpHeaders.Accept, ContentType.Application.Json)
            contentType(ContentType.Application.Json)
            // Runs after the defaults, so a body set here goes out with the JSON content type
            // already declared.
            block()
        }
        if (!resp.status.isSuccess()) {
            // An unreadable error body must not replace the failure, so the status description is
            // used instead and the status code is still thrown.
            val err = runCatching { resp.body<SlickPayError>() }
                .getOrElse { SlickPayError(resp.status.description) }
            throw SlickPayException(resp.status.value, err)
        }
        return resp.body()
    }
}
