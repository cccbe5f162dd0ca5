/*
 * Runs SlickPayClient against a SlickPayStub on a free local port and checks each resource's
 * create, get, list, update and delete calls, plus commission, invoice payment state, error
 * mapping, paging and use after close. The stub computes commission as 15 per mille of an amount,
 * rounded down, so the expected commissions follow from it. Each test starts the stub and builds a
 * client in start, then closes the client before stopping the stub in stop. Records live only in
 * the stub's memory, so every test begins with empty stores.
 */
package dev.fenletia.slickpay.client

import dev.fenletia.slickpay.models.AggregationCommissionRequest
import dev.fenletia.slickpay.models.AggregationContact
import dev.fenletia.slickpay.models.AggregationType
import dev.fenletia.slickpay.models.CreateAccountRequest
import dev.fenletia.slickpay.models.CreateAggregationRequest
import dev.fenletia.slickpay.models.CreateContactRequest
import dev.fenletia.slickpay.models.CreateInvoiceRequest
import dev.fenletia.slickpay.models.CreateTransferRequest
import dev.fenletia.slickpay.models.InvoiceItem
import dev.fenletia.slickpay.models.SlickPayException
import dev.fenletia.slickpay.models.UpdateAccountRequest
import dev.fenletia.slickpay.models.UpdateAggregationRequest
import dev.fenletia.slickpay.models.UpdateContactRequest
import dev.fenletia.slickpay.models.UpdateInvoiceRequest
import dev.fenletia.slickpay.models.UpdateTransferRequest
import dev.fenletia.slickpay.stubs.SlickPayStub
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertFailsWith
import kotlin.test.assertNotEquals

class SlickPayClientTest {
    /**
     * JUnit makes a new instance for each test method by default, so each test gets its own stub
     * and empty stores.
     */
    private val stub = SlickPayStub(KEY)
    private var url = ""
    private lateinit var client: SlickPayClient

    @BeforeEach
    fun start() {
        // Port 0 makes the stub pick a free port. url is kept so that tests can build more clients
        // against the same stub.
        url = "http://127.0.0.1:${stub.start(0)}/"
        client = SlickPayClient(KEY, url)
    }

    @AfterEach
    fun stop() {
        client.close()
        stub.stop()
    }

    /**
     * The rib, title, firstname, lastname, address and default fields that the stub requires on an
     * account create.
     */
    private val account = CreateAccountRequest("00799999000123456789", "Main", "Amina", "Benali", "Alger", 1)

    /**
     * Reads one field of a raw JSON record as text, so numbers come back as strings, for example
     * 7000 as "7000". It throws if the element is null or the field is absent.
     */
    private fun JsonElement?.field(name: String) = this!!.jsonObject.getValue(name).jsonPrimitive.content

    /**
     * Runs a suspending call and returns the SlickPayException it must throw, so that its
     * statusCode and error can be checked.
     */
    private fun status(block: suspend () -> Unit): SlickPayException =
        assertFailsWith<SlickPayException> { runBlocking { block() } }

    @Test
    fun accounts() = runBlocking {
        val created = client.accounts.create(account)
        val uuid = created.uuid!!
        assertEquals(account.rib, created.data!!.rib)
        val first = client.createCustomerAccount(account, "key-1")
        // Both creates send Idempotency-Key "key-1", so the second one returns the first record
        // even with another title and adds nothing.
        assertEquals(first.uuid, client.createCustomerAccount(account.copy(title = "Again"), "key-1").uuid)
        assertNotEquals(uuid, first.uuid)
        // The list keeps creation order and holds two accounts, because the repeated idempotent
        // create added none.
        assertEquals(listOf(uuid, first.uuid), client.accounts.list().data.map { it.uuid })
        assertEquals("Benali", client.accounts.get(uuid).data!!.lastname)
        // The stub merges only the fields sent, so firstname stays "Amina" while title and default
        // change.
        val updated = client.accounts.update(uuid, UpdateAccountRequest(title = "Savings", default = 0))
        assertEquals("Savings" to 0, updated.data!!.title to updated.data!!.default)
        assertEquals("Amina", updated.data!!.firstname)
        assertEquals(uuid, client.accounts.delete(uuid).uuid)
        assertEquals(404, status { client.accounts.get(uuid) }.statusCode)
    }

    @Test
    fun contacts() = runBlocking {
        val request = CreateContactRequest("00799999000987654321", firstname = "Yacine", lastname = "Haddad", email = "y@h.dz", address = "Oran")
        val uuid = client.contacts.create(request).uuid!!
        assertEquals(request.email, client.contacts.get(uuid).data!!.email)
        assertEquals(listOf(uuid), client.contacts.list().data.map { it.uuid })
        assertEquals("0550", client.contacts.update(uuid, UpdateContactRequest(phone = "0550")).data!!.phone)
        assertEquals(uuid, client.contacts.delete(uuid).uuid)
        assertEquals(emptyList(), client.contacts.list().data)
    }

    @Test
    fun transfers() = runBlocking {
        // 10_000 * 15 / 1000 = 150.
        val commission = client.transfers.calculateCommission(10_000)
        assertEquals(10_000L to 150L, commission.amount to commission.commission)
        val created = client.transfers.create(CreateTransferRequest(5000, account = "acc-1"))
        // Transfers have numeric ids, and the paths take them as text.
        val id = created.id!!.toString()
        // The stub never pays, so a new record's completed is 0.
        assertEquals(0, created.completed)
        assertEquals("acc-1", client.transfers.get(id).data.field("account"))
        assertEquals(listOf(id), client.transfers.list().data.map { it.field("id") })
        assertEquals("7000", client.transfers.update(id, UpdateTransferRequest(amount = 7000)).data.field("amount"))
        assertEquals(id, client.transfers.delete(id).id.toString())
        assertEquals(404, status { client.transfers.get(id) }.statusCode)
    }

    @Test
    fun invoices() = runBlocking {
        // 2000 * 15 / 1000 = 30.
        assertEquals(30L, client.invoices.calculateCommission(2000).commission)
        val request = CreateInvoiceRequest(2000, firstname = "Lina", items = listOf(InvoiceItem("Book", 1000, 2)))
        val id = client.invoices.create(request).id!!.toString()
        assertEquals("Lina", client.invoices.get(id).data.field("firstname"))
        assertEquals(listOf(id), client.invoices.list().data.map { it.field("id") })
        assertEquals("Paid on delivery", client.invoices.update(id, UpdateInvoiceRequest(note = "Paid on delivery")).data.field("note"))
        assertEquals(id, client.invoices.delete(id).id.toString())
        assertEquals(404, status { client.invoices.get(id) }.statusCode)
    }

    @Test
    fun paymentStateOfInvoices() = runBlocking {
        val mobile = client.invoices.generateMobile(CreateInvoiceRequest(1200, phone = "0661"))
        val counter = client.invoices.generate(CreateInvoiceRequest(3400, note = "CCP"))
        assertEquals("0661", mobile.data.field("phone"))
        // Both invoices are unpaid, so the pending list holds both in creation order.
        assertEquals(listOf(mobile.id, counter.id), client.invoices.getPending().data.map { it.field("id").toLong() })
        // The stub gives each invoice a generated refTransaction when it is created.
        val ref = counter.data.field("refTransaction")
        assertEquals(0, client.invoices.verifyByRef(ref).completed)

        // Marks the counter invoice as paid directly in the stub's store, which is keyed by the id
        // as text.
        stub.invoices.records.getValue(counter.id.toString()).completed = 1
        // getPending keeps only records whose completed is 0, so the paid invoice drops out.
        assertEquals(listOf(mobile.id), client.invoices.getPending().data.map { it.field("id").toLong() })
        assertEquals(1, client.invoices.verifyById(counter.id.toString()).completed)
        assertEquals(counter.id to 1, client.invoices.verifyByRef(ref).let { it.id to it.completed })
        assertEquals(404, status { client.invoices.verifyByRef("unknown-ref") }.statusCode)
    }

    @Test
    fun aggregations() = runBlocking {
        val contacts = listOf(AggregationContact("c-1", 60), AggregationContact("c-2", 40))
        val commission = client.aggregations.calculateCommission(AggregationCommissionRequest(AggregationType.PERCENTAGE, 10_000, contacts))
        // PERCENTAGE splits the total: 10_000 * 60 / 100 = 6000 with commission 90, and 4000 with
        // commission 60.
        assertEquals(listOf(6000L to 90L, 4000L to 60L), commission.contacts.map { it.amount to it.commission })
        // The commission is the sum of the shares' commissions, 90 + 60 = 150, and total = 10_000
        // + 150.
        assertEquals(Triple(10_000L, 150L, 10_150L), Triple(commission.amount, commission.commission, commission.total))
        val byAmount = client.aggregations.calculateCommission(AggregationCommissionRequest(AggregationType.AMOUNT, 100, contacts))
        // AMOUNT uses each contact's amount as it is given, so the amount is 60 + 40 = 100, their
        // sum.
        assertEquals(100L, byAmount.amount)

        val id = client.aggregations.create(CreateAggregationRequest(AggregationType.AMOUNT, 100, contacts)).id!!.toString()
        assertEquals("amount", client.aggregations.get(id).data.field("type"))
        assertEquals(listOf(id), client.aggregations.list().data.map { it.field("id") })
        // An aggregation update must send type, total and contacts, or the stub answers 422.
        val updated = client.aggregations.update(id, UpdateAggregationRequest(AggregationType.PERCENTAGE, 500, contacts))
        assertEquals("500", updated.data.field("total"))
        assertEquals(id, client.aggregations.delete(id).id.toString())
        assertEquals(404, status { client.aggregations.get(id) }.statusCode)
    }

    @Test
    fun errorAnswersBecomeSlickPayExceptions() {
        // Only rib is blank, so rib is the only key in the 422 errors.
        val invalid = status { client.contacts.create(CreateContactRequest(" ", firstname = "A", lastname = "B", address = "C")) }
        assertEquals(422, invalid.statusCode)
        assertEquals(setOf("rib"), invalid.error.errors!!.keys)
        // The stub looks up the record before it reads the body, so an unknown uuid gives 404.
        assertEquals(404, status { client.contacts.update("no-such-uuid", UpdateContactRequest()) }.statusCode)

        // The stub checks the Bearer key before routing and answers 401 with "Unauthenticated.".
        // use closes this extra client.
        val unauthorized = SlickPayClient("wrong-key", url).use { status { it.invoices.list() } }
        assertEquals(401 to "Unauthenticated.", unauthorized.statusCode to unauthorized.error.message)

        // The stand-in answers an unknown path with an empty body, so the status text stands in.
        val unreadable = SlickPayClient(KEY, url + "elsewhere").use { status { it.aggregations.list() } }
        assertEquals(404 to "Not Found", unreadable.statusCode to unreadable.error.message)
    }

    @Test
    fun listsSendPageAndOffsetOnlyWhenSet() = runBlocking {
        // Three accounts with distinct ribs, kept in creation order.
        val uuids = (1..3).map { client.accounts.create(account.copy(rib = "rib-$it")).uuid }
        assertEquals(uuids, client.accounts.list().data.map { it.uuid })
        // offset is the page size: page 2 of size 1 skips one item and takes the second.
        assertEquals(uuids.subList(1, 2), client.accounts.list(page = 2, offset = 1).data.map { it.uuid })
        // Without page the first page is used, so offset 2 gives the first two.
        assertEquals(uuids.subList(0, 2), client.accounts.list(offset = 2).data.map { it.uuid })
        // Without offset the page size is the whole list, here 3, so page 2 is empty.
        assertEquals(emptyList(), client.accounts.list(page = 2).data)
    }

    @Test
    fun noCallAfterClose() {
        // Calls on a closed client are expected to fail.
        client.close()
        assertFails { runBlocking { client.transfers.calculateCommission(100) } }
    }

    private companion object {
        /**
         * It must match the key the stub was built with, or every call gets 401.
         */
        const val KEY = "test-api-key"
    }
}
