package dev.fenletia.slickpay.client

import dev.fenletia.slickpay.models.SlickPayError
import dev.fenletia.slickpay.models.SlickPayException
import io.ktor.client.call.body
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

// The POST and PUT helpers build a JSON request with the auth header, send it,
// and turn a failed response into a SlickPayException.
public class SlickPayClient(
    config: SlickPayConfig,
    engine: HttpClientEngine? = null,
) : AutoCloseable {

    private val base: String = config.normalizedBaseUrl()
    /**
     * Built once, so the key is read when the client is constructed, not on each request.
     */
    private val auth: String = "Bearer ${config.requireSecretKey()}"

    /**
     * Inline with reified T so body<T>() sees the concrete response type at run time; an erased T
     * could not be deserialized.
     */
    private suspend inline fun <reified T> post(path: String, body: Any? = null): T {
        val response = http.request {
            // Joined without adding a separator, so path and base must fit together exactly as
            // written.
            url(base + path)
            method = HttpMethod.Post
            header(HttpHeaders.Authorization, auth)
            header(HttpHeaders.Accept, ContentType.Application.Json)
            contentType(ContentType.Application.Json)
            // A null body sends no payload, yet the JSON content type is still declared.
            if (body != null) setBody(body)
        }
        // Any status outside 200–299 is thrown with its numeric code.
        if (!response.status.isSuccess()) {
            // Fall back to the status description when the error body can't be read
            val error = runCatching { response.body<SlickPayError>() }
                .getOrElse { SlickPayError(message = response.status.description) }
            throw SlickPayException(response.status.value, error)
        }
        return response.body<T>()
    }

    private suspend inline fun <reified T> put(path: String, body: Any?): T {
        val response = http.request {
            url(base + path)
            method = HttpMethod.Put
            header(HttpHeaders.Authorization, auth)
            header(HttpHeaders.Accept, ContentType.Application.Json)
            contentType(ContentType.Application.Json)
            if (body != null) setBody(body)
        }
        if (!response.status.isSuccess()) {
            // Fall back to the status description when the error body can't be read
            val error = runCatching { response.body<SlickPayError>() }
                .getOrElse { SlickPayError(message = response.status.description) }
            throw SlickPayException(response.status.value, error)
        }
        return response.body<T>()
    }
}
