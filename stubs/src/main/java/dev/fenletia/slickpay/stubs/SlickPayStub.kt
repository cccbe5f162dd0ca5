/*
 * Stand-in for the payment API that SlickPayClient calls: it is not the real service. It serves the
 * client's paths on 127.0.0.1 for tests and local runs, keeps what it is sent in memory, and answers
 * with what it computes from the requests. Its commission is COMMISSION_PER_MILLE per mille of an
 * amount, rounded down. It stands in for a billing service, so nothing is ever paid here: a record's
 * completed stays 0 unless test code sets it through the store.
 */
package dev.fenletia.slickpay.stubs

import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.util.Collections
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

/** The stand-in's commission rate, in per mille of the amount. */
const val COMMISSION_PER_MILLE: Long = 15

private fun commissionOf(amount: Long): Long = amount * COMMISSION_PER_MILLE / 1000

/** One kept record: [data] is what was sent plus its key; [completed] is its payment state. */
class Record(val key: String, var data: JsonObject, var completed: Int = 0)

/**
 * The records of one resource, under a generated uuid or numeric id, in creation order.
 * [required] are the fields a create must hold, [updateRequired] those an update must hold.
 */
class Store(
    val name: String,
    private val byUuid: Boolean,
    val required: List<String>,
    val updateRequired: List<String> = emptyList(),
) {
    val records: MutableMap<String, Record> = Collections.synchronizedMap(LinkedHashMap())
    private val ids = AtomicLong()
    private val byIdempotencyKey = Collections.synchronizedMap(HashMap<String, String>())

    /** Keeps [body] under a new key, or returns the record created before for [idempotencyKey]. */
    fun create(body: JsonObject, idempotencyKey: String?, extra: Map<String, String> = emptyMap()): Record = synchronized(records) {
        idempotencyKey?.let { byIdempotencyKey[it] }?.let { records[it] }?.let { return it }
        val key = if (byUuid) UUID.randomUUID().toString() else ids.incrementAndGet().toString()
        val data = buildJsonObject {
            body.forEach { (k, v) -> put(k, v) }
            if (byUuid) put("uuid", key) else put("id", key.toLong())
            extra.forEach { (k, v) -> put(k, v) }
        }
        Record(key, data).also {
            records[key] = it
            idempotencyKey?.let { k -> byIdempotencyKey[k] = key }
        }
    }

    /** The answer for one record, in the shape of the client's response models. */
    fun envelope(record: Record, message: String): JsonObject = buildJsonObject {
        put("success", 1)
        put("message", message)
        if (byUuid) {
            put("uuid", record.key)
        } else {
            put("id", record.key.toLong())
            put("url", "/pay/$name/${record.key}")
            put("completed", record.completed)
        }
        put("data", record.data)
    }
}

/** The stand-in server, accepting only `Authorization: Bearer <apiKey>`. */
class SlickPayStub(private val apiKey: String) {
    val accounts = Store("account", true, listOf("rib", "title", "firstname", "lastname", "address", "default"))
    val contacts = Store("contact", true, listOf("rib", "firstname", "lastname", "address"))
    val transfers = Store("transfer", false, listOf("amount"))
    val invoices = Store("invoice", false, listOf("amount"))
    val aggregations = Store("aggregation", false, listOf("type", "total", "contacts"), listOf("type", "total", "contacts"))

    private var server: EmbeddedServer<*, *>? = null

    /** Starts on 127.0.0.1 at [port] (0 picks a free one) and returns the port it listens on. */
    fun start(port: Int): Int {
        val server = embeddedServer(CIO, port = port, host = "127.0.0.1") {
            install(ContentNegotiation) { json() }
            intercept(ApplicationCallPipeline.Plugins) {
                if (call.request.headers["Authorization"] != "Bearer $apiKey") {
                    call.respond(HttpStatusCode.Unauthorized, message("Unauthenticated."))
                    finish()
                }
            }
            routing { routes() }
        }
        this.server = server
        server.start()
        return runBlocking { server.engine.resolvedConnectors().first().port }
    }

    fun stop() {
        server?.stop(0, 0)
    }

    private fun Route.routes() {
        crud("/api/v2/users/accounts", accounts)
        crud("/api/v2/users/contacts", contacts)
        commission("/api/v2/users/transfers/commission")
        crud("/api/v2/users/transfers", transfers)
        commission("/api/v2/users/invoices/commission")
        crud("/api/v2/users/invoices", invoices)
        post("/api/v2/users/aggregations/commission") {
            val body = call.receive<JsonObject>()
            if (call.invalid(missing(body, aggregations.required))) return@post
            val total = body.getValue("total").jsonPrimitive.long
            val percentage = body.getValue("type").jsonPrimitive.content == "percentage"
            val shares = body.getValue("contacts").jsonArray.map { contact ->
                val given = contact.jsonObject.getValue("amount").jsonPrimitive.long
                val amount = if (percentage) total * given / 100 else given
                buildJsonObject {
                    put("uuid", contact.jsonObject.getValue("uuid"))
                    put("amount", amount)
                    put("commission", commissionOf(amount))
                }
            }
            val amount = shares.sumOf { it.getValue("amount").jsonPrimitive.long }
            val commission = shares.sumOf { it.getValue("commission").jsonPrimitive.long }
            call.respond(buildJsonObject {
                put("success", 1)
                put("amount", amount)
                put("commission", commission)
                put("total", amount + commission)
                put("contacts", JsonArray(shares))
            })
        }
        crud("/api/v2/users/aggregations", aggregations)
        route("/api/users/invoices") {
            post { create(call, invoices) }
            get { call.respond(page(call, synchronized(invoices.records) { invoices.records.values.filter { it.completed == 0 } })) }
            get("{id}") { found(call, invoices, invoices.records[call.parameters["id"]]) }
            get("getInvoice/{ref}") {
                val ref = JsonPrimitive(call.parameters["ref"])
                found(call, invoices, synchronized(invoices.records) { invoices.records.values.firstOrNull { it.data["refTransaction"] == ref } })
            }
        }
    }

    private fun Route.crud(path: String, store: Store) = route(path) {
        post { create(call, store) }
        get { call.respond(page(call, synchronized(store.records) { store.records.values.toList() })) }
        get("{key}") { found(call, store, store.records[call.parameters["key"]]) }
        put("{key}") {
            val record = store.records[call.parameters["key"]] ?: return@put notFound(call, store)
            val body = call.receive<JsonObject>()
            if (call.invalid(missing(body, store.updateRequired))) return@put
            record.data = JsonObject(record.data + body.filterValues { it != JsonNull })
            call.respond(store.envelope(record, "${store.name} updated"))
        }
        delete("{key}") {
            val record = store.records.remove(call.parameters["key"]) ?: return@delete notFound(call, store)
            call.respond(store.envelope(record, "${store.name} deleted"))
        }
    }

    private fun Route.commission(path: String) = post(path) {
        val body = call.receive<JsonObject>()
        if (call.invalid(missing(body, listOf("amount")))) return@post
        val amount = body.getValue("amount").jsonPrimitive.long
        call.respond(buildJsonObject {
            put("success", 1)
            put("amount", amount)
            put("commission", commissionOf(amount))
        })
    }

    private suspend fun create(call: ApplicationCall, store: Store) {
        val body = call.receive<JsonObject>()
        if (call.invalid(missing(body, store.required))) return
        // Each invoice carries the transaction reference that verifyByRef looks up.
        val extra = if (store === invoices) mapOf("refTransaction" to UUID.randomUUID().toString()) else emptyMap()
        val record = store.create(body, call.request.headers["Idempotency-Key"], extra)
        call.respond(store.envelope(record, "${store.name} created"))
    }

    private suspend fun found(call: ApplicationCall, store: Store, record: Record?) =
        if (record == null) notFound(call, store) else call.respond(store.envelope(record, "${store.name} found"))

    private suspend fun notFound(call: ApplicationCall, store: Store) =
        call.respond(HttpStatusCode.NotFound, message("No ${store.name} was found with this id."))

    /** `{"data": [...]}`, paged by `page` (from 1) and `offset` (items a page), each only when sent. */
    private fun page(call: ApplicationCall, records: List<Record>): JsonObject {
        val size = call.parameters["offset"]?.toInt() ?: records.size.coerceAtLeast(1)
        val page = call.parameters["page"]?.toInt() ?: 1
        return buildJsonObject { put("data", JsonArray(records.drop((page - 1) * size).take(size).map { it.data })) }
    }

    private fun missing(body: JsonObject, fields: List<String>): List<String> = fields.filter { field ->
        val value = body[field]
        value == null || value == JsonNull || (value is JsonPrimitive && value.isString && value.content.isBlank())
    }

    /** Answers 422 with an error for each missing field; false when none is missing. */
    private suspend fun ApplicationCall.invalid(fields: List<String>): Boolean {
        if (fields.isEmpty()) return false
        respond(HttpStatusCode.UnprocessableEntity, buildJsonObject {
            put("message", "The given data was invalid.")
            putJsonObject("errors") { fields.forEach { putJsonArray(it) { add(JsonPrimitive("The $it field is required.")) } } }
        })
        return true
    }

    private fun message(text: String) = buildJsonObject { put("message", text) }
}

/** Starts the stand-in: `<port> <api-key>`, or SLICKPAY_STUB_PORT and SLICKPAY_STUB_API_KEY. */
fun main(args: Array<String>) {
    val port = (args.getOrNull(0) ?: System.getenv("SLICKPAY_STUB_PORT") ?: "8080").toInt()
    val apiKey = args.getOrNull(1) ?: System.getenv("SLICKPAY_STUB_API_KEY")
        ?: error("usage: <port> <api-key>, or set SLICKPAY_STUB_PORT and SLICKPAY_STUB_API_KEY")
    println("SlickPay API stand-in listening on http://127.0.0.1:" + SlickPayStub(apiKey).start(port))
    Thread.currentThread().join()
}
