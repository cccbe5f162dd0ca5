package dev.fenletia.slickpay.client

import dev.fenletia.slickpay.models.AggregationResponse
import dev.fenletia.slickpay.models.CreateAggregationRequest
import io.ktor.client.engine.HttpClientEngine

public class SlickPayClient(
    private val secret_key: String,
    private val engine: HttpClientEngine? = null,
    private val base_url: String = SlickPayEnvironment.LIVE,
) : AutoCloseable {
    /**
     * Derived once, when the client is built.
     */
    private val base = SlickPayEnvironment.trimmed(base_url)
    private val auth = SlickPayEnvironment.validatedSecretKey(secret_key)
    /**
     * Inner so calls reach the owning client's post; the internal constructor stops other modules
     * creating one.
     */
    public inner class AggregationsClient internal constructor() {
        /** Creates an aggregation and returns the decoded response. */

        public suspend fun create(request: CreateAggregationRequest): AggregationResponse =
            post("/api/v2/users/aggregations", request)
    }
}
