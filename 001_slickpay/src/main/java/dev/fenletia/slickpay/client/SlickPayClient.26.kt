package dev.fenletia.slickpay.client

import dev.fenletia.slickpay.models.AggregationCommissionRequest
import dev.fenletia.slickpay.models.AggregationCommissionResponse
import dev.fenletia.slickpay.models.SlickPayError
import dev.fenletia.slickpay.models.SlickPayException
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class SlickPayClient(
    private val base: String,
    private val auth: String,
) : AutoCloseable {
    /**
     * Inner so it shares the outer client's http, base and auth.
     */
    inner class AggregationsClient {
        /**
         * Calculates the SlickPay commission for an aggregation.
         */
        suspend fun calculateCommission(
            request: AggregationCommissionRequest,
        ): AggregationCommissionResponse {
            val r = http.request {
                url("$base/api/v2/users/aggregations/commission")
                method = HttpMethod.Post
                // The auth value is sent verbatim, so it must already hold any scheme prefix.
                header("Authorization", auth)
                header("Accept", ContentType.Application.Json)
                contentType(ContentType.Application.Json)
                // The body is sent with the type info of Any.
                setBody<Any>(request)
            }
            // Only 2xx responses are decoded as AggregationCommissionResponse.
            return if (r.status.isSuccess()) {
                r.body()
            } else {
                // If the error body cannot be decoded as SlickPayError, the HTTP status
                // description is used instead, so the exception always carries an error.
                throw SlickPayException(
                    statusCode = r.status.value,
                    error = runCatching { r.body<SlickPayError>() }
                        .getOrElse { SlickPayError(message = r.status.description) },
                )
            }
        }
    }
}
