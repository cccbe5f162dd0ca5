package dev.fenletia.slickpay.client

import dev.fenletia.slickpay.models.CommissionResponse
import dev.fenletia.slickpay.models.SlickPayError
import dev.fenletia.slickpay.models.SlickPayException
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess

class SlickPayClient : AutoCloseable {
    private val base: String
    private val auth: String

    /**
     * Inner so every request uses this client's base URL and Authorization value.
     */
    inner class TransfersClient {
        /**
         * Calculates the SlickPay commission for a transfer of [amount].
         * `POST /api/v2/users/transfers/commission`.
         */
        suspend fun calculateCommission(amount: Long): CommissionResponse {
            val response: HttpResponse = http.post("$base/api/v2/users/transfers/commission") {
                header(HttpHeaders.Authorization, auth)
                header(HttpHeaders.Accept, ContentType.Application.Json)
                contentType(ContentType.Application.Json)
                // The amount is sent unchanged as a JSON object, so 1500 becomes {"amount":1500};
                // no unit conversion happens here.
                setBody<Any>(mapOf("amount" to amount))
            }
            if (response.status.isSuccess()) return response.body()
            // Fall back to the status text when the error body cannot be read
            val err = runCatching { response.body<SlickPayError>() }
                .getOrElse { SlickPayError(response.status.description) }
            // Every non-2xx response ends here, carrying the numeric status code with either the
            // parsed error or the fallback.
            throw SlickPayException(response.status.value, err)
        }
    }
}
