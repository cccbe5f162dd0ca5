package dev.fenletia.slickpay.client

import dev.fenletia.slickpay.models.SlickPayError
import dev.fenletia.slickpay.models.SlickPayException
import dev.fenletia.slickpay.models.TransferResponse
import dev.fenletia.slickpay.models.UpdateTransferRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

/**
 * auth is sent verbatim as the Authorization header, so it must already include any scheme prefix.
 */
public class SlickPayClient internal constructor(
    private val auth: String,
    internal val http: HttpClient,
    private val base: String,
) : AutoCloseable {

    // ── transfers (v2) ───────────────────────────────────────────────────────
    public inner class TransfersClient internal constructor() {

        /** Update a transfer. */
        public suspend fun update(id: String, request: UpdateTransferRequest): TransferResponse {
            // base must not end with a slash, or the path gets a double slash; id is appended as
            // given.
            val response = http.request(base + "/api/v2/users/transfers/" + id) {
                method = HttpMethod.Put
                header("Authorization", auth)
                header("Accept", ContentType.Application.Json)
                contentType(ContentType.Application.Json)
                setBody<Any>(request)
            }
            // Only 200–299 counts as success; any other status, including redirects that reach
            // here, throws.
            if (!response.status.isSuccess()) {
                // Fall back to the status description when the error body can't be read
                val error = runCatching { response.body<SlickPayError>() }
                    .getOrElse { SlickPayError(response.status.description) }
                // The numeric status goes with the error so callers can branch on it.
                throw SlickPayException(response.status.value, error)
            }
            return response.body()
        }
    }

}
