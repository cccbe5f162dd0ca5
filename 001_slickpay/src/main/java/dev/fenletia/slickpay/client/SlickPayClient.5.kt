package dev.fenletia.slickpay.client

import dev.fenletia.slickpay.models.Account
import dev.fenletia.slickpay.models.PaginatedResponse
import dev.fenletia.slickpay.models.SlickPayError
import dev.fenletia.slickpay.models.SlickPayException
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

public class SlickPayClient(
  private val base: String,
  private val auth: String,
) : AutoCloseable {

  /**
   * Inner, so requests reuse the enclosing base and auth.
   */
  public inner class AccountsClient {
    public suspend fun list(page: Int? = null, offset: Int? = null): PaginatedResponse<Account> {
      val response = http.request(base + "/api/v2/users/accounts") {
        method = HttpMethod.Get
        // The auth value is sent verbatim, so any scheme prefix must already be part of it.
        header("Authorization", auth)
        header("Accept", ContentType.Application.Json)
        contentType(ContentType.Application.Json)
        // Page and offset are sent only when non-null, so omitted values add no query parameter.
        page?.let { parameter("page", it) }
        offset?.let { parameter("offset", it) }
      }
      return if (response.status.isSuccess()) response.body()
      else {
        // Fall back to the status description when the error body can't be read
        val err = runCatching { response.body<SlickPayError>() }
          .getOrElse { SlickPayError(response.status.description) }
        // Every non-success status throws, carrying the numeric HTTP code.
        throw SlickPayException(response.status.value, err)
      }
    }
  }

}
