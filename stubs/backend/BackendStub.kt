// Stands in for the app's web API (mobile users, tracks, map refresh, locations, species, ATMS
// contact/membership/vouchers/schedule/tickets, food locations), its ImagesFolder images and the
// wallet pass service: a small HTTP server on 127.0.0.1 working on the data in seed.json.
package stubs.backend

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Base64
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO

/**
 * The backend stand-in. [start] serves on a free port of 127.0.0.1 and [pointAppHere] makes the
 * app's Constants use it. What it holds and records is public so tests and the start command can
 * read or change it: [data] (the seed: species, locations, foodGroups, schedule, accounts with
 * Password, Contact, Membership, Vouchers and Tickets), [users], [tracks] and [cancelledTickets].
 */
class BackendStub private constructor() {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val gson = GsonBuilder().disableHtmlEscaping().create()

    /** Base address of both the API and the wallet service, e.g. "http://127.0.0.1:41234". */
    val url = "http://127.0.0.1:" + server.address.port

    /** Seed data with "{url}" and "{day+N}" (today plus N days, yyyy-MM-dd) filled in. */
    val data: JsonObject

    /** Mobile users by mobileUserId, as registered and then updated by PUT or sign-in. */
    val users = ConcurrentHashMap<String, JsonObject>()

    /** Posted track points: {"mobileUserId", "latitude", "longitude"}. */
    val tracks = CopyOnWriteArrayList<JsonObject>()

    /** TicketKeys cancelled through either cancel call, in order. */
    val cancelledTickets = CopyOnWriteArrayList<Int>()

    // Every ImagesFolder name answers this plain 64x64 green PNG.
    private val png = ByteArrayOutputStream().also {
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        image.setRGB(0, 0, 64, 64, IntArray(64 * 64) { 0x4C8C4A }, 0, 64)
        ImageIO.write(image, "png", it)
    }.toByteArray()

    init {
        val today = LocalDate.now()
        val text = BackendStub::class.java.getResourceAsStream("seed.json")!!.reader().readText()
            .replace("{url}", url)
            .replace(Regex("\\{day([+-]\\d+)\\}")) { today.plusDays(it.groupValues[1].toLong()).toString() }
        data = JsonParser.parseString(text).asJsonObject
        // Records list only what differs from their kind's defaults.
        val defaults = data.remove("defaults").asJsonObject
        fun fill(list: List<JsonObject>, kind: String) = list.onEach { o ->
            defaults[kind].asJsonObject.entrySet().forEach { (k, v) -> if (!o.has(k)) o.add(k, v.deepCopy()) }
        }
        fill(objs(data, "species"), "species").forEach {
            it.addProperty("animalCount", fill(objs(it, "animals"), "animal").size)
        }
        fill(objs(data, "locations"), "location")
        fill(objs(data, "schedule"), "schedule")
        objs(data, "accounts").forEach { fill(objs(it, "Tickets"), "ticket") }
        server.createContext("/") { handle(it) }
    }

    /** Sets the system properties the app's Constants read, so its calls come here. */
    fun pointAppHere(): BackendStub {
        System.setProperty(API_PROPERTY, url)
        System.setProperty(WALLET_PROPERTY, url)
        return this
    }

    /** Stops serving and clears the properties that still point here. */
    fun stop() {
        server.stop(0)
        listOf(API_PROPERTY, WALLET_PROPERTY).forEach { if (System.getProperty(it) == url) System.clearProperty(it) }
    }

    private fun handle(x: HttpExchange) {
        try {
            // Paths match case-insensitively; values keep their case and are decoded per segment.
            val seg = x.requestURI.rawPath.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
            val p = seg.map { it.lowercase() }
            fun at(method: String, vararg pattern: String) = x.requestMethod == method && pattern.size == p.size &&
                pattern.indices.all { pattern[it] == "*" || pattern[it] == p[it] }
            val q = (x.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
                .associate { it.substringBefore('=').lowercase() to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val body = x.requestBody.readBytes().toString(Charsets.UTF_8)
            val json = if (body.isBlank() || x.requestMethod == "GET") JsonObject() else JsonParser.parseString(body).asJsonObject
            when {
                at("GET", "api", "mobileuser") -> x.send(newUser(null, null))
                at("GET", "api", "mobileuser", "ostype", "*", "devicetype", "*") -> x.send(newUser(seg[3], seg[5]))
                at("GET", "api", "mobileuser", "*") -> x.send(user(seg[2]))
                // Merges the posted fields, so a stale copy without contactKey keeps the sign-in link.
                at("PUT", "api", "mobileuser", "*") -> x.send(user(seg[2])?.also { u ->
                    json.entrySet().forEach { (k, v) -> if (!v.isJsonNull) u.add(k, v) }
                })
                at("GET", "api", "mobileuser", "*", "tickets") -> x.send(user(seg[2])?.let { account(it.str("contactKey"))?.get("Tickets") ?: JsonArray() })
                at("POST", "api", "mobileusertrack") -> x.send(json.also { tracks += it })
                // The user tells whether the map must reload (speciesChanged); the flag is reported once.
                at("GET", "api", "refreshmap", "*") -> x.send(user(seg[2])?.let { u -> u.deepCopy().also { u.addProperty("speciesChanged", false) } })
                at("GET", "api", "locations") -> x.send(objs(data, "locations").filter { q["activeonly"] != "true" || it["active"].asBoolean })
                at("GET", "api", "species") -> x.send(data["species"])
                at("POST", "api", "atmscontact") -> signIn(x, json)
                at("GET", "api", "atmsmembership") -> x.send(account(q["contactkey"])?.get("Membership"))
                at("GET", "api", "atmsvoucher") -> x.send(account(q["contactkey"])?.get("Vouchers"))
                at("GET", "api", "atmsschedule") -> x.send(schedule(q["scheduledate"] ?: "null", q["english"] == "false"))
                at("GET", "api", "locationgroups", "foodlocations") -> x.send(objs(data, "foodGroups").sortedBy { it["displayOrder"].asInt }.map { g ->
                    g.deepCopy().apply {
                        add("locations", gson.toJsonTree(objs(data, "locations")
                            .filter { it["locationGroupId"].asString == g["id"].asString && it["active"].asBoolean }
                            .sortedBy { it["locationOrder"].asInt }))
                    }
                })
                at("PUT", "api", "tickets", "schedulecancel") -> x.send(cancel(json) { it["ScheduleDetailKey"].asString == json.str("scheduleDetailKey") })
                at("PUT", "api", "tickets", "cancel") -> x.send(cancel(json) { it["TicketKey"].asString == json.str("ticketKey") })
                at("GET", "imagesfolder", "*") -> x.send(png, type = "image/png")
                // An unsigned JWT whose payload is the posted pass.
                at("POST", "api", "google", "pass") -> x.send(mapOf("token" to b64("{\"alg\":\"none\"}") + "." + b64(body) + "."))
                else -> x.send(null)
            }
        } catch (e: Exception) {
            x.send(mapOf("error" to e.toString()), 400)
        }
    }

    private fun newUser(osType: String?, deviceType: String?): JsonObject {
        val now = SimpleDateFormat(DATE_TIME).format(Date())
        val mobileUserId = (1001 + users.size).toString()
        return JsonObject().apply {
            addProperty("id", UUID.randomUUID().toString())
            addProperty("mobileUserId", mobileUserId)
            addProperty("createDate", now)
            addProperty("lastAccess", now)
            addProperty("osType", osType)
            addProperty("deviceType", deviceType)
            addProperty("inPark", false)
            addProperty("speciesChanged", false)
            users[mobileUserId] = this
        }
    }

    /** A user by mobileUserId or by id. */
    private fun user(key: String?) = key?.let { users[it] } ?: users.values.firstOrNull { it.str("id") == key }

    private fun account(contactKey: String?) = objs(data, "accounts").firstOrNull { it["Contact"].asJsonObject["ContactKey"].asString == contactKey }

    /** 200 with the contact when e-mail and password match an account, linking it to the user; else 401. */
    private fun signIn(x: HttpExchange, json: JsonObject) {
        val contact = objs(data, "accounts").firstOrNull {
            it["Contact"].asJsonObject["Email"].asString.equals(json.str("email"), true) && it["Password"].asString == json.str("password")
        }?.get("Contact")?.asJsonObject
        if (contact != null) user(json.str("mobileUserId"))?.apply {
            add("contactKey", contact["ContactKey"])
            add("email", contact["Email"])
            add("firstName", contact["FirstName"])
            add("lastName", contact["LastName"])
        }
        x.send(contact, if (contact == null) 401 else 200)
    }

    /** That day's items, or those starting from now on for "null", with the Spanish texts for es. */
    private fun schedule(date: String, es: Boolean): List<JsonObject> {
        val now = SimpleDateFormat(DATE_TIME).format(Date())
        return objs(data, "schedule").filter {
            val start = it["ScheduleStartDate"].asString
            if (date == "null") start >= now else start.startsWith(date)
        }.sortedBy { it["ScheduleStartDate"].asString }.map { item ->
            JsonObject().also { r ->
                item.entrySet().filter { !it.key.endsWith("_Es") }.forEach { (k, v) -> r.add(k, if (es) item[k + "_Es"] ?: v else v) }
            }
        }
    }

    /** Cancels the user's active, cancelable tickets that [which] picks; success when there was one. */
    private fun cancel(json: JsonObject, which: (JsonObject) -> Boolean): Map<String, Boolean> {
        val tickets = user(json.str("mobileUserId"))?.let { account(it.str("contactKey")) }?.let { objs(it, "Tickets") }.orEmpty()
            .filter { which(it) && it["Active"].asBoolean && it["Cancelable"].asBoolean }
        tickets.forEach {
            it.addProperty("Active", false)
            it.addProperty("Cancelable", false)
            it.addProperty("TicketStatus", "Cancelled")
            cancelledTickets += it["TicketKey"].asInt
        }
        return mapOf("success" to tickets.isNotEmpty())
    }

    private fun objs(o: JsonObject, key: String) = o[key].asJsonArray.map { it.asJsonObject }

    private fun JsonObject.str(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.asString

    private fun b64(s: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(s.toByteArray())

    /** Sends [body] as JSON (a ByteArray as is); no body means 404. */
    private fun HttpExchange.send(body: Any?, code: Int = if (body == null) 404 else 200, type: String = "application/json; charset=utf-8") {
        val bytes = body as? ByteArray ?: body?.let { gson.toJson(it).toByteArray() } ?: ByteArray(0)
        responseHeaders.set("Content-Type", type)
        sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    companion object {
        const val API_PROPERTY = "denverzoo.api.url"
        const val WALLET_PROPERTY = "denverzoo.wallet.url"
        private const val DATE_TIME = "yyyy-MM-dd'T'HH:mm:ss"

        /** Loads the seed and starts serving on a free port of 127.0.0.1. */
        fun start(): BackendStub = BackendStub().also { it.server.start() }
    }
}
