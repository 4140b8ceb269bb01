/**
 * A stand-in for the real link API server, used by the tests and the example host.
 *
 * It serves the endpoints the SDK calls (com.belsaro.api.services) on 127.0.0.1 from a catalogue of
 * made-up link items, stubs/data/link_items.json. It creates users and their tokens, filters the
 * catalogue by the search parameters, keeps each user's accounts and moves every unsettled account
 * one step per poll (a GET of the account or of the account list), and a restarted one (after a PUT)
 * as far as it goes when a code or user action is submitted, as the real server would have it by then:
 *
 *     pending -> authenticating -> error (invalid_credentials) | awaiting_mfa | connected/awaiting_connection
 *     connected/awaiting_connection -> scanning -> user_action_required | error (sync_error)
 *                                                | awaiting_confirmation (pay distribution asked) | success
 *     connected/updating (after submit_pd) -> success | error (pay_distribution_failed)
 *
 * What each item accepts and does is its server-only data (accepted_login, mfa, sync_action,
 * sync_error, supports_pd, pay_distribution), which is never sent to the SDK. Logos and flags are
 * one small PNG, stubs/data/logo.png.
 *
 * The data directory is stubs/data under the working directory or, failing that, the directory in
 * the system property belsaro.stub.data. Run it alone with main (class com.belsaro.stub.StubServerKt).
 */
package com.belsaro.stub

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.google.gson.ToNumberPolicy
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.math.BigDecimal
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.Base64
import java.util.Locale
import java.util.UUID

class StubServer(private val port: Int = 0, dataDir: File = defaultDataDir()) {

    /** A user and the token the SDK can be started with. */
    data class UserToken(val userId: String, val token: String)

    /** A request as it arrived, with its query parameters and Belsaro-Features header. */
    data class RecordedRequest(val method: String, val path: String, val query: Map<String, String>, val features: String?)

    private class ApiError(val status: Int, val code: String) : Exception(code)

    private class Reply(val status: Int, val json: Any? = null, val png: ByteArray? = null)

    /** A user's account at a link item and where its connection stands. */
    private class Account(val id: String, val userId: String, var itemId: String) {
        var credentials: Map<String, String> = emptyMap()
        var permissions: List<String> = emptyList()
        var payDistributionConfig: String? = null
        var allocations: List<JsonElement> = emptyList()
        var status = "pending"
        var syncStatus: String? = null
        var errorCode: String? = null
        var syncErrorCode: String? = null
        var mfaType: String? = null
        var mfaMessage: String? = null
        var userActionId: String? = null
        var syncActionDone = false
        var payDistributionFailed = false

        /** Back to pending, as after a new login. */
        fun restart() {
            status = "pending"
            syncStatus = null
            errorCode = null
            syncErrorCode = null
            mfaType = null
            mfaMessage = null
            userActionId = null
            syncActionDone = false
            payDistributionFailed = false
        }
    }

    private val gson = GsonBuilder().serializeNulls().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()
    private val random = SecureRandom()
    private val lock = Any()

    private val catalogue = File(dataDir, "link_items.json")
        .also { require(it.isFile) { "No ${it.absolutePath}: run from the project root or set -Dbelsaro.stub.data=<dir>" } }
        .let { JsonParser.parseString(it.readText()).asJsonObject }
    private val items: List<JsonObject> = catalogue.getAsJsonArray("items").map { it.asJsonObject }
    private val plugins: JsonObject = catalogue.getAsJsonObject("plugins")
    private val logo = File(dataDir, "logo.png").readBytes()
    private val logoNames =
        items.mapNotNull { it.str("slug") } + plugins.entrySet().mapNotNull { it.value.asJsonObject.str("name") } +
            items.flatMap { item -> item.getAsJsonObject("fields")?.entrySet().orEmpty() }
                .flatMap { it.value.asJsonObject.getAsJsonObject("options")?.entrySet().orEmpty() }
                .mapNotNull { it.value.asJsonObject.str("image_id") }
    private val flagCodes = Locale.getISOCountries().map { it.lowercase() }.toSet()

    private val tokens = mutableMapOf<String, String>()
    private val users = linkedMapOf<String, String>()
    private val accounts = linkedMapOf<String, Account>()
    private val log = mutableListOf<RecordedRequest>()
    private var server: HttpServer? = null

    /** The base URL to give the SDK as its apiHost, e.g. "http://127.0.0.1:8080/". */
    val url: String
        get() = "http://127.0.0.1:${checkNotNull(server) { "not started" }.address.port}/"

    fun start(): StubServer {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            createContext("/") { handle(it) }
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Creates a user of the plugin client [clientId] (a plugin's name) and its token. */
    fun issueToken(clientId: String = "acme"): UserToken = synchronized(lock) { createUser(clientId) }

    /** Makes [token] unknown, so the next call with it gets 401 token_not_valid. */
    fun expireToken(token: String): Unit = synchronized(lock) { tokens.remove(token) }

    /**
     * Adds an account as a POST of the SDK would, and returns its id. It starts pending and moves
     * on when polled; with [settle] it is polled here until it stops changing (connected, error,
     * or waiting for an MFA code, a user action or a pay distribution confirmation).
     */
    fun createAccount(
        userId: String, itemId: String, credentials: Map<String, String>,
        payDistributionConfig: String? = null, settle: Boolean = false
    ): String = synchronized(lock) {
        val plugin = pluginNamed(users[userId]) ?: error("unknown user $userId")
        val body = JsonObject().apply {
            addProperty("user_id", userId)
            addProperty("item_id", itemId)
            add("credentials", gson.toJsonTree(credentials))
            add("permissions", plugin["permissions"])
            addProperty("pay_distribution_config", payDistributionConfig)
        }
        val account = newAccount(userId, body)
        if (settle) settle(account)
        account.id
    }

    /**
     * The user's accounts as the API shows them, plus what was submitted: credentials,
     * permissions and pay_distribution_config. Recorded allocations are in
     * account_details.pay_distribution.allocations. Reading does not advance them.
     */
    fun accounts(userId: String): List<Map<String, Any?>> = synchronized(lock) {
        accounts.values.filter { it.userId == userId }.map { account ->
            val view = toJson(account) + mapOf(
                "credentials" to account.credentials,
                "permissions" to account.permissions,
                "pay_distribution_config" to account.payDistributionConfig
            )
            @Suppress("UNCHECKED_CAST")
            gson.fromJson(gson.toJson(view), Map::class.java) as Map<String, Any?>
        }
    }

    /** The ids of all users created so far, by the SDK or by [issueToken]. */
    fun users(): List<String> = synchronized(lock) { users.keys.toList() }

    /** Every request received so far, oldest first. */
    fun requests(): List<RecordedRequest> = synchronized(lock) { log.toList() }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            synchronized(lock) { dispatch(exchange) }
        } catch (e: ApiError) {
            Reply(e.status, mapOf("code" to e.code))
        } catch (e: Exception) {
            // A body that is not the JSON expected fails in Gson with one of these
            val badRequest = e is JsonParseException || e is IllegalStateException || e is UnsupportedOperationException
            if (badRequest) Reply(400, mapOf("code" to "invalid_request"))
            else Reply(500, mapOf("code" to "server_error", "message" to e.toString()))
        }
        try {
            send(exchange, reply)
        } finally {
            exchange.close()
        }
    }

    private fun send(exchange: HttpExchange, reply: Reply) {
        when {
            reply.png != null -> {
                exchange.responseHeaders.add("Content-Type", "image/png")
                exchange.sendResponseHeaders(reply.status, reply.png.size.toLong())
                exchange.responseBody.write(reply.png)
            }
            reply.json == null -> exchange.sendResponseHeaders(reply.status, -1)
            else -> {
                val bytes = gson.toJson(reply.json).toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
                exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
                exchange.responseBody.write(bytes)
            }
        }
    }

    private fun dispatch(exchange: HttpExchange): Reply {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        val query = parseQuery(exchange.requestURI.rawQuery)
        log += RecordedRequest(method, path, query, exchange.requestHeaders.getFirst("Belsaro-Features"))

        fun match(pattern: String) = Regex(pattern).matchEntire(path)?.groupValues?.drop(1)
        fun only(vararg methods: String) {
            if (method !in methods) throw ApiError(405, "method_not_allowed")
        }
        fun body() = JsonParser.parseString(exchange.requestBody.readBytes().toString(Charsets.UTF_8)).asJsonObject
        fun user() = tokens[exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
            ?: throw ApiError(401, "token_not_valid")

        match("/link/v1/logos/([^/]+)\\.png")?.let { (name) ->
            only("GET")
            return image(name in logoNames)
        }
        match("/link/v1/flags/([^/]+)\\.png")?.let { (code) ->
            only("GET")
            return image(code in flagCodes)
        }
        match("/link/v1/plugins/([^/]+)")?.let { (key) ->
            only("GET")
            val plugin = plugins.obj(key) ?: throw ApiError(404, "not_found")
            val name = plugin.str("name")
            return Reply(200, mapOf("name" to name, "logo_url" to logoUrl(name), "permissions" to plugin["permissions"]))
        }
        match("/link/v1/users/actions")?.let {
            only("POST")
            val (userId, token) = createUser(body().str("client_id"))
            return Reply(200, mapOf("user_token" to token, "user_id" to userId))
        }
        match("/link/v1/search/link-items")?.let {
            only("GET")
            return Reply(200, search(query))
        }
        match("/link/v1/accounts")?.let {
            only("GET", "POST")
            val userId = user()
            if (method == "POST") return Reply(200, toJson(newAccount(userId, body())))
            if ((query["user"] ?: userId) != userId) throw ApiError(403, "forbidden")
            val mine = accounts.values.filter { it.userId == userId }.onEach { step(it) }
            return Reply(200, mapOf("accounts" to mine.take(query["limit"]?.toIntOrNull() ?: mine.size).map { toJson(it) }))
        }
        match("/link/v1/accounts/([^/]+)")?.let { (id) ->
            only("GET", "PUT", "DELETE")
            val account = ownAccount(user(), id)
            when (method) {
                "GET" -> step(account)
                "PUT" -> applyRequest(account, body())
                "DELETE" -> return Reply(204).also { accounts.remove(id) }
            }
            return Reply(200, toJson(account))
        }
        match("/link/v1/accounts/([^/]+)/(submit_mfa|submit_pd|update_pd)")?.let { (id, action) ->
            only("POST")
            val account = ownAccount(user(), id)
            when (action) {
                "submit_mfa" -> submitMfa(account, body())
                "submit_pd" -> submitPayDistribution(account, body())
                else -> updatePayDistribution(account, body())
            }
            return Reply(200, toJson(account))
        }
        match("/link/v1/user-actions/([^/]+)/submit")?.let { (actionId) ->
            only("POST")
            val userId = user()
            val account = accounts.values.filter { it.userId == userId }.onEach { catchUp(it) }.firstOrNull { it.userActionId == actionId }
                ?: throw ApiError(404, "not_found")
            submitUserAction(account, body())
            return Reply(200, toJson(account))
        }
        throw ApiError(404, "not_found")
    }

    private fun image(known: Boolean) = if (known) Reply(200, png = logo) else throw ApiError(404, "not_found")

    private fun logoUrl(name: String?) = name?.let { "${url}link/v1/logos/$it.png" }

    private fun createUser(clientId: String?): UserToken {
        val plugin = pluginNamed(clientId) ?: throw ApiError(400, "invalid_client")
        val userId = "usr_" + UUID.randomUUID().toString().replace("-", "")
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val header = encoder.encodeToString("""{"alg":"none"}""".toByteArray())
        val payload = encoder.encodeToString(gson.toJson(mapOf("user_id" to userId)).toByteArray())
        val signature = encoder.encodeToString(ByteArray(24).also { random.nextBytes(it) })
        val token = "$header.$payload.$signature"
        users[userId] = plugin.str("name")!!
        tokens[token] = userId
        return UserToken(userId, token)
    }

    private fun pluginNamed(name: String?) =
        plugins.entrySet().map { it.value.asJsonObject }.firstOrNull { it.str("name") == name }

    // Search

    private fun search(query: Map<String, String>): Map<String, Any?> {
        fun list(name: String) = query[name]?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }
        val text = query["q"]?.lowercase()
        val ids = list("id_in")
        val excludedIds = list("id.not_in").orEmpty()
        val excludedKinds = list("kind.not_in").orEmpty()
        val found = items.filter { item ->
            (text == null || item.str("name")!!.lowercase().contains(text)) &&
                (query["kind"] == null || item.str("kind") == query["kind"]) &&
                (ids == null || item.str("id") in ids) &&
                item.str("id") !in excludedIds &&
                item.str("kind") !in excludedKinds &&
                (query["grouping"] == null || item.obj("platform")?.str("id") == query["grouping"]) &&
                (query["supports_pd"] != "true" || item.bool("supports_pd"))
        }
        val limit = query["limit"]?.toIntOrNull() ?: found.size
        return mapOf("partners" to found.take(limit).map { publicItem(it) }, "next_cursor" to null)
    }

    /** The item as the SDK sees it: server-only keys stripped, defaults and logo URLs filled in. */
    private fun publicItem(item: JsonObject): JsonObject = item.deepCopy().apply {
        SERVER_ONLY.forEach { remove(it) }
        addProperty("logo_url", logoUrl(str("slug")))
        obj("platform")?.let { platform ->
            val platformItem = items.firstOrNull { it.str("id") == platform.str("id") }
            platform.addProperty("logo_url", logoUrl(platformItem?.str("slug")))
        }
        if (!has("is_single_platform")) addProperty("is_single_platform", false)
        if (!has("is_selectable")) addProperty("is_selectable", true)
        if (!has("disabled")) addProperty("disabled", false)
    }

    // Accounts

    private fun item(id: String?) = items.firstOrNull { it.str("id") == id } ?: throw ApiError(400, "invalid_item")

    private fun ownAccount(userId: String, id: String) =
        accounts[id]?.takeIf { it.userId == userId } ?: throw ApiError(404, "not_found")

    private fun newAccount(userId: String, body: JsonObject): Account {
        val account = Account("acc_" + UUID.randomUUID().toString().replace("-", ""), userId, "")
        applyRequest(account, body)
        accounts[account.id] = account
        return account
    }

    /** Takes the login of a POST or PUT body and starts the connection over. */
    private fun applyRequest(account: Account, body: JsonObject) {
        if ((body.str("user_id") ?: account.userId) != account.userId) throw ApiError(403, "forbidden")
        val item = item(body.str("item_id") ?: account.itemId)
        if (item.bool("disabled")) throw ApiError(400, "item_disabled")
        val config = body.str("pay_distribution_config")
        if (config != null && parseAllocation(config) == null) throw ApiError(400, "invalid_pay_distribution_config")
        if (account.itemId != item.str("id")) {
            account.allocations = item.obj("pay_distribution")?.getAsJsonArray("allocations")?.toList().orEmpty()
        }
        account.itemId = item.str("id")!!
        account.credentials = body.obj("credentials")?.entrySet()?.associate { it.key to it.value.asString }.orEmpty()
        account.permissions = body.getAsJsonArray("permissions")?.map { it.asString }.orEmpty()
        account.payDistributionConfig = config
        account.restart()
    }

    /** Polls the account until it stops changing. */
    private fun settle(account: Account) {
        do {
            val before = toJson(account)
            step(account)
        } while (toJson(account) != before)
    }

    /** Moves a restarted account on to where it waits, e.g. its MFA step with a new code sent. */
    private fun catchUp(account: Account) {
        if (account.status == "pending" || account.status == "authenticating") settle(account)
    }

    /** Moves an unsettled account one state on. */
    private fun step(account: Account) {
        val item = item(account.itemId)
        when {
            account.status == "pending" -> account.status = "authenticating"
            account.status == "authenticating" -> {
                val mfa = item.obj("mfa")
                when {
                    !loginAccepted(item, account.credentials) -> {
                        account.status = "error"
                        account.errorCode = "invalid_credentials"
                    }
                    mfa != null -> {
                        account.status = "awaiting_mfa"
                        account.mfaType = mfa.str("type")
                        account.mfaMessage = mfa.str("message")
                    }
                    else -> connect(account)
                }
            }
            account.status != "connected" -> Unit
            account.syncStatus == "awaiting_connection" -> account.syncStatus = "scanning"
            account.syncStatus == "scanning" -> when {
                item.has("sync_action") && !account.syncActionDone -> {
                    account.syncStatus = "user_action_required"
                    account.userActionId = "ua_" + UUID.randomUUID().toString().replace("-", "")
                }
                item.has("sync_error") -> syncFailed(account, item.str("sync_error")!!)
                wantsPayDistribution(account, item) -> account.syncStatus = "awaiting_confirmation"
                else -> account.syncStatus = "success"
            }
            account.syncStatus == "updating" -> when {
                account.payDistributionFailed -> syncFailed(account, "pay_distribution_failed")
                else -> account.syncStatus = "success"
            }
        }
    }

    private fun connect(account: Account) {
        account.status = "connected"
        account.syncStatus = "awaiting_connection"
        account.errorCode = null
        account.mfaType = null
        account.mfaMessage = null
    }

    private fun syncFailed(account: Account, code: String) {
        account.syncStatus = "error"
        account.syncErrorCode = code
    }

    /** True when the credentials hold every value of one of the item's accepted logins. */
    private fun loginAccepted(item: JsonObject, credentials: Map<String, String>): Boolean {
        val accepted = item["accepted_login"] ?: return false
        val logins = if (accepted.isJsonArray) accepted.asJsonArray.map { it.asJsonObject } else listOf(accepted.asJsonObject)
        return logins.any { login ->
            login.entrySet().all { (field, value) ->
                val given = credentials[field] ?: return@all false
                if (item.obj("fields")?.obj(field)?.str("type") == "tel") samePhone(given, value.asString)
                else given.trim() == value.asString
            }
        }
    }

    /** Phone numbers match on all their digits, the country code's too. */
    private fun samePhone(a: String, b: String) = a.filter { it.isDigit() } == b.filter { it.isDigit() }

    /** True when the account asked for a pay distribution that its item and its user's plugin allow. */
    private fun wantsPayDistribution(account: Account, item: JsonObject): Boolean {
        val granted = pluginNamed(users[account.userId])?.getAsJsonArray("permissions")?.map { it.asString }.orEmpty()
        return account.payDistributionConfig != null && item.bool("supports_pd") &&
            PD_PERMISSION in account.permissions && PD_PERMISSION in granted
    }

    private fun codeAccepted(spec: JsonObject, code: String?): Boolean {
        val expected = spec.str("code") ?: return true
        return code?.trim().equals(expected, ignoreCase = true)
    }

    private fun submitMfa(account: Account, body: JsonObject) {
        catchUp(account)
        val mfa = item(account.itemId).obj("mfa")
        val waiting = account.status == "awaiting_mfa" || (account.status == "error" && account.errorCode == "invalid_mfa")
        if (mfa == null || !waiting) throw ApiError(409, "mfa_not_requested")
        if (codeAccepted(mfa, body.str("code"))) {
            connect(account)
        } else {
            account.status = "error"
            account.errorCode = "invalid_mfa"
        }
    }

    private fun submitUserAction(account: Account, body: JsonObject) {
        val action = item(account.itemId).obj("sync_action") ?: throw ApiError(404, "not_found")
        if (codeAccepted(action, body.str("code"))) {
            account.syncStatus = "scanning"
            account.syncErrorCode = null
            account.userActionId = null
            account.syncActionDone = true
        } else {
            syncFailed(account, "invalid_mfa")
        }
    }

    /** Records the allocations if the employer would take them; the next poll tells how it went. */
    private fun submitPayDistribution(account: Account, body: JsonObject) {
        val pd = item(account.itemId).obj("pay_distribution")
        if (pd == null || account.status != "connected") throw ApiError(409, "pay_distribution_not_supported")
        val allocations = body.getAsJsonArray("allocations")?.toList() ?: throw ApiError(400, "invalid_request")
        account.payDistributionFailed = !allocationsValid(allocations, pd["max_allocations"]?.asInt ?: 1)
        if (!account.payDistributionFailed) account.allocations = allocations
        account.syncStatus = "updating"
        account.syncErrorCode = null
    }

    private fun updatePayDistribution(account: Account, body: JsonObject) {
        val item = item(account.itemId)
        val supported = item.obj("features")?.obj("pay_distribution_update")?.bool("supported") == true
        if (!item.bool("supports_pd") || !supported || account.status != "connected") {
            throw ApiError(409, "pay_distribution_not_supported")
        }
        val config = body.str("pay_distribution_config")
        if (config == null || parseAllocation(config) == null) throw ApiError(400, "invalid_pay_distribution_config")
        account.payDistributionConfig = config
        account.syncStatus = "awaiting_confirmation"
        account.syncErrorCode = null
    }

    /**
     * A pay distribution the employer takes: 1 to max allocations, each to a named bank, at most
     * one remainder (neither amount nor percent), positive values and percents adding up to 100 at most.
     */
    private fun allocationsValid(allocations: List<JsonElement>, max: Int): Boolean {
        if (allocations.size !in 1..max || allocations.any { parseAllocation(it.toString()) == null }) return false
        fun value(allocation: JsonElement, key: String) =
            allocation.asJsonObject.obj(key)?.str("value")?.toBigDecimalOrNull()
        val amounts = allocations.mapNotNull { value(it, "amount") }
        val percents = allocations.mapNotNull { value(it, "percent") }
        val remainders = allocations.count { value(it, "amount") == null && value(it, "percent") == null }
        return remainders <= 1 && (amounts + percents).all { it.signum() > 0 } &&
            percents.sumOf { it } <= BigDecimal(100)
    }

    /** One allocation ({"bank": {"name": ...}, "amount"|"percent": {"value": ...}}), or null if it is not one. */
    private fun parseAllocation(json: String): JsonObject? = try {
        JsonParser.parseString(json).asJsonObject.takeIf { it.obj("bank")?.str("name") != null }
    } catch (e: Exception) {
        null
    }

    private fun toJson(account: Account): Map<String, Any?> {
        val item = item(account.itemId)
        val clientConfig = account.userActionId?.let {
            val action = item.obj("sync_action")!!
            mapOf("type" to action.str("type"), "user_action_id" to it, "content" to mapOf("message" to action.str("message")))
        }
        val payDistribution = item.obj("pay_distribution")?.let {
            mapOf("allocations" to account.allocations, "max_allocations" to it["max_allocations"]?.asInt)
        }
        return linkedMapOf(
            "id" to account.id,
            "user_id" to account.userId,
            "item_id" to account.itemId,
            "active" to true,
            "note" to null,
            "status_icons_enabled" to true,
            "mfa_type" to account.mfaType,
            "mfa_message" to account.mfaMessage,
            "partner" to linkedMapOf(
                "name" to item.str("name"),
                "status" to account.status,
                "status_detail" to if (account.errorCode == "invalid_credentials") "auth_required" else null,
                "error_code" to account.errorCode
            ),
            "account_details" to linkedMapOf(
                "sync_status" to account.syncStatus,
                "error_code" to account.syncErrorCode,
                "well" to null,
                "client_config" to clientConfig,
                "pay_distribution" to payDistribution
            )
        )
    }

    companion object {
        private const val PD_PERMISSION = "update-pay-distribution"
        private val SERVER_ONLY = listOf("accepted_login", "mfa", "sync_action", "sync_error", "supports_pd", "pay_distribution")

        /** stubs/data under the working directory if it is there, else the directory in -Dbelsaro.stub.data. */
        fun defaultDataDir(): File {
            val local = File("stubs/data")
            if (File(local, "link_items.json").isFile) return local
            return System.getProperty("belsaro.stub.data")?.let { File(it) } ?: local
        }

        private fun parseQuery(raw: String?): Map<String, String> = raw.orEmpty().split("&").filter { it.isNotEmpty() }
            .associate { part ->
                val (key, value) = (part.split("=", limit = 2) + "").take(2).map { URLDecoder.decode(it, Charsets.UTF_8) }
                key to value
            }

        private fun JsonObject.str(key: String) = get(key)?.takeIf { it.isJsonPrimitive }?.asString

        private fun JsonObject.obj(key: String) = get(key)?.takeIf { it.isJsonObject }?.asJsonObject

        private fun JsonObject.bool(key: String) = get(key)?.takeIf { it.isJsonPrimitive }?.asBoolean == true
    }
}

/** Runs the server alone on port args[0] (default 8080) until the process is stopped. */
fun main(args: Array<String>) {
    val server = StubServer(args.firstOrNull()?.toInt() ?: 8080).start()
    println("Stub link API server at ${server.url}")
    Thread.currentThread().join()
}
