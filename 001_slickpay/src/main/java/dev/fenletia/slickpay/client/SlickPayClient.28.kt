package dev.fenletia.slickpay.client

import dev.fenletia.slickpay.models.AggregationResponse
import dev.fenletia.slickpay.models.SlickPayError
import dev.fenletia.slickpay.models.SlickPayException
import io.ktor.client.call.body
import io.ktor.client.request.accept
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class SlickPayClient : AutoCloseable {

    private val base: String
    private val auth: String

    /**
     * An inner class, so requests share the enclosing client's base URL, auth header value and
     * http instance.
     */
    inner class AggregationsClient {

        // Fetches one aggregation by id; a non-2xx response becomes a SlickPayException.
        suspend fun get(id: String): AggregationResponse {
            val path = "/api/v2/users/aggregations/" + id
            val response = http.get(base + path) {
                header(HttpHeaders.Authorization, auth)
                accept(ContentType.Application.Json)
                contentType(ContentType.Application.Json)
            }
            if (!response.status.isSuccess()) {
                // When the error body can't be read as a SlickPayError, the status description
                // stands in, so a SlickPayException carrying the status code is still thrown.
                val err = runCatching { response.body<SlickPayError>() }
                    .getOrElse { SlickPayError(response.status.description) }
                throw SlickPayException(response.status.value, err)
            }
            return response.body()
        }
    }
}
