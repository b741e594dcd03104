// The fleet server's stand-in for tests and the launcher: accounts, sessions and the app's endpoints.
package info.obvobex.server

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Serves the app's API over TLS on 127.0.0.1 from the data file [dataFile]; what the app sends is
 * kept and readable here. Start it, point the app's `server` setting at [host], call [trust].
 */
class FleetServer(private val dataFile: File = File(DATA_FILE)) {
    private val gson = Gson()
    private var server: HttpsServer? = null
    private var executor: ExecutorService? = null

    private lateinit var data: JsonObject
    private val sessions = mutableMapOf<String, JsonObject>()
    private val requestLog = mutableListOf<String>()
    private val createdJobList = mutableListOf<JsonObject>()
    private val jobUpdateList = mutableListOf<JsonObject>()
    private val createdPoiList = mutableListOf<JsonObject>()
    private val poiUpdateList = mutableListOf<JsonObject>()
    private val createdGroupList = mutableListOf<JsonObject>()
    private val groupUpdateList = mutableListOf<JsonObject>()
    private val responseList = mutableListOf<JsonObject>()
    private val photoMap = mutableMapOf<Long, String>()
    private val locatorIds = mutableSetOf<Long>()
    private val refuelList = mutableListOf<JsonObject>()
    private val odometerPhotoList = mutableListOf<String>()
    private val registrations = mutableMapOf<String, String>()
    private var lastResponseId = 7000L
    private var lastLocatorId = 9000L

    init {
        reset()
    }

    val port: Int get() = server?.address?.port ?: error("not started")
    /** What the app's `server` setting takes */
    val host: String get() = "localhost:$port"
    val url: String get() = "https://$host/"

    fun start(port: Int = 0): FleetServer {
        val https = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        https.httpsConfigurator = HttpsConfigurator(Certificates.serverContext())
        https.createContext("/") { handle(it) }
        executor = Executors.newCachedThreadPool { Thread(it, "fleet-server").apply { isDaemon = true } }
        https.executor = executor
        https.start()
        server = https
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }

    /** Makes this JVM trust the server's certificate; returns the trust store written */
    fun trust(): File = Certificates.trust()

    /** Reloads the data file and forgets sessions and everything stored */
    @Synchronized
    fun reset() {
        data = JsonParser.parseString(dataFile.readText()).asJsonObject
        val today = format("yyyy-MM-dd").format(Date())
        objects("jobs").filter { it.text("start_date") == "today" }.forEach { it.addProperty("start_date", today) }
        listOf(sessions, photoMap, registrations).forEach { it.clear() }
        listOf(requestLog, createdJobList, jobUpdateList, createdPoiList, poiUpdateList, createdGroupList,
            groupUpdateList, responseList, refuelList, odometerPhotoList).forEach { it.clear() }
        locatorIds.clear()
    }

    // What tests read: copies, taken under the server's lock

    /** Each request as "METHOD /path?query" */
    val requests: List<String> get() = synchronized(this) { requestLog.toList() }
    val accounts: List<JsonObject> get() = snapshot(objects("accounts"))
    val jobs: List<JsonObject> get() = snapshot(objects("jobs"))
    val pois: List<JsonObject> get() = snapshot(objects("pois"))
    val poiGroups: List<JsonObject> get() = snapshot(objects("poiGroups"))
    /** Jobs made by `cmd=create`, as they stand now */
    val createdJobs: List<JsonObject> get() = snapshot(createdJobList)
    /** The fields of each `cmd=update`, plus "id" */
    val jobUpdates: List<JsonObject> get() = snapshot(jobUpdateList)
    val createdPois: List<JsonObject> get() = snapshot(createdPoiList)
    val poiUpdates: List<JsonObject> get() = snapshot(poiUpdateList)
    val createdGroups: List<JsonObject> get() = snapshot(createdGroupList)
    val groupUpdates: List<JsonObject> get() = snapshot(groupUpdateList)
    /** Each form response: id, form_id, user_id, vehicle_id, driver_id, app_version, json, pictureResponseLocators */
    val formResponses: List<JsonObject> get() = snapshot(responseList)
    /** Base64 photos by locator id */
    val photos: Map<Long, String> get() = synchronized(this) { photoMap.toMap() }
    val photoCount: Int get() = photos.size
    val refuels: List<JsonObject> get() = snapshot(refuelList)
    val odometerPhotos: List<String> get() = synchronized(this) { odometerPhotoList.toList() }
    /** Notification player ids and their device guid */
    val notifications: Map<String, String> get() = synchronized(this) { registrations.toMap() }

    /** The whole getState data of a vehicle: vehicle, driver, cargo, destinationPoi, permissions, route */
    fun vehicleState(vehicleId: Long): JsonObject? = synchronized(this) { stateOf(vehicleId)?.deepCopy() }

    private fun snapshot(list: List<JsonObject>) = synchronized(this) { list.map { it.deepCopy() } }

    private fun handle(exchange: HttpExchange) {
        try {
            val call = Call(exchange)
            synchronized(this) {
                requestLog += "${call.method} ${call.path}" + (call.rawQuery?.let { "?$it" } ?: "")
                try {
                    route(call)
                } catch (e: Exception) {
                    call.reply(500, fail("server error: $e"))
                }
            }
            call.send()
        } finally {
            exchange.close()
        }
    }

    private fun route(call: Call) {
        when (call.path) {
            "/login.php" -> return login(call)
            // Open without a session: the app asks before it logs in again
            "/ajax/app/versionCheck.php" -> return call.text(200, data.text("versionCheck") ?: "none")
        }
        val account = call.cookies[COOKIE]?.let { sessions[it] }
            ?: return call.reply(401, fail("auth error: not logged in"))
        val path = call.path
        val cmd = call.query["cmd"]
        val post = call.method == "POST"
        when {
            path == "/ajax/prefs.php" -> call.ok(account["prefs"])
            path == "/ajax/app/driver.php" && cmd == "getState" -> getState(call, account)
            path == "/ajax/app/driver.php" && cmd == "updateState" && post -> updateState(call, account)
            path == "/ajax/app/driver.php" && cmd == "getForms" -> getForms(call)
            path == "/api/vehicles/status" -> vehicleStatuses(call)
            path == "/ajax/surveyResponses.php" && cmd == "respond" && post -> respond(call, account)
            path == "/ajax/surveyResponses.php" && cmd == "uploadPhoto" && post -> uploadPhoto(call)
            path == "/ajax/namedPlaceGroups.php" && cmd == "list" -> call.ok(array(changed("poiGroups", call)))
            path == "/ajax/namedPlaceGroups.php" && cmd == "create" && post -> createGroup(call)
            path == "/ajax/namedPlaceGroups.php" && cmd == "update" && post -> updateGroup(call)
            path == "/api/pois" -> listPois(call)
            path == "/api/pois/search" -> searchPois(call)
            path == "/api/poi" && post -> createPoi(call)
            path.startsWith("/api/poi/") && post -> updatePoi(call, path.substringAfterLast("/"))
            path.startsWith("/api/poi/") -> getPoi(call, path.substringAfterLast("/"))
            path == "/ajax/app/jobs.php" -> jobs(call, account, cmd, post)
            path == "/api/job/status" ->
                call.reply(200, obj("success" to true, "data" to list("jobStatuses"), "customOrder" to list("jobStatusOrder")))
            path == "/api/job/type" -> call.ok(list("jobTypes"))
            path == "/ajax/app/users.php" && cmd == "get" -> call.ok(list("users"))
            path == "/ajax/notifications.php" -> notifications(call, cmd)
            path == "/api/refuel" && post -> storeRefuel(call)
            else -> call.reply(404, fail("unknown endpoint"))
        }
    }

    // Login: client, username and password (form), or a token with a refresh token (query)
    private fun login(call: Call) {
        val token = call.query["token"]
        val account = if (token != null) {
            objects("accounts").firstOrNull {
                it.text("token") == token && !call.query["refresh_token"].isNullOrEmpty()
            }
        } else {
            objects("accounts").firstOrNull {
                it.text("client").equals(call.param("client"), ignoreCase = true) &&
                    it.text("username").equals(call.param("username"), ignoreCase = true) &&
                    it.text("password") == call.param("password")
            }
        }
        if (account == null) return call.reply(401, fail("Wrong client, user, password or token."))
        val session = UUID.randomUUID().toString()
        sessions[session] = account
        call.setCookie("$COOKIE=$session; Path=/; HttpOnly")
        call.reply(200, obj("success" to true))
    }

    // Vehicle state

    private fun stateOf(vehicleId: Long?) =
        objects("vehicles").firstOrNull { it.getAsJsonObject("vehicle").long("id") == vehicleId }

    private fun getState(call: Call, account: JsonObject) {
        val state = stateOf(account.long("vehicleId")) ?: return call.reply(200, fail(NO_VEHICLE))
        call.ok(state)
    }

    // Each call changes one thing: cargo, destination, odometer (with photo) or status
    private fun updateState(call: Call, account: JsonObject) {
        val state = stateOf(account.long("vehicleId")) ?: return call.reply(200, fail(NO_VEHICLE))
        val vehicle = state.getAsJsonObject("vehicle")
        val form = call.form
        when {
            "volume" in form && "weight" in form -> {
                val volume = form["volume"]?.toDoubleOrNull()
                val weight = form["weight"]?.toDoubleOrNull()
                if (volume == null || weight == null || volume < 0 || weight < 0) {
                    return call.reply(400, fail("Bad volume or weight."))
                }
                state.add("cargo", obj("volume" to volume, "weight" to weight))
            }
            "destination_poi_id" in form -> {
                val poi = find("pois", form["destination_poi_id"]?.toLongOrNull())?.takeIf { active(it) }
                    ?: return call.reply(200, fail("Unknown POI."))
                state.add("destinationPoi", obj("id" to poi.long("id"), "name" to poi.text("name")))
            }
            "odometer" in form -> {
                val odometer = form["odometer"]?.toDoubleOrNull() ?: return call.reply(400, fail("Bad odometer."))
                vehicle.addProperty("odometer", odometer)
                form["photo"]?.takeIf { it.isNotEmpty() }?.let { odometerPhotoList += it }
            }
            // 0 is no state: the app's stop button sends it
            "vehicle_status" in form -> {
                val status = form["vehicle_status"]?.toLongOrNull()?.takeIf { it == 0L || find("states", it) != null }
                    ?: return call.reply(200, fail("Unknown vehicle status."))
                vehicle.addProperty("status", status)
                vehicle.addProperty("statusAge", 0)
            }
            else -> return call.reply(400, fail("Nothing to update."))
        }
        call.reply(200, obj("success" to true))
    }

    private fun vehicleStatuses(call: Call) {
        val vehicles = objects("vehicles").map { it.getAsJsonObject("vehicle") }
        call.ok(array(objects("states").map { state ->
            state.deepCopy().apply { addProperty("vehicle_count", vehicles.count { it.long("status") == state.long("id") }) }
        }))
    }

    // Forms, their responses and photos

    private fun getForms(call: Call) {
        val since = call.query["changed_since"]?.toLongOrNull() ?: 0
        val forms = objects("forms").filter { active(it) }
        call.reply(200, obj(
            "success" to true,
            "availableFormIds" to forms.map { it.long("id") },
            "data" to array(forms.filter { since <= 0 || (it.long("updated") ?: 0) >= since }),
        ))
    }

    private fun respond(call: Call, account: JsonObject) {
        val formId = call.form["id"]?.toLongOrNull()
        find("forms", formId) ?: return call.reply(404, fail("Unknown form."))
        val json = parseObject(call.form["json"]) ?: return call.reply(400, fail("json is not a JSON object."))
        val locators = JsonArray()
        val stack = json["responseStack"]?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()
        stack.filter { it.isJsonObject }.map { it.asJsonObject }.forEach { item ->
            repeat(photoCount(item)) { index ->
                locatorIds += ++lastLocatorId
                locators.add(obj("id" to lastLocatorId, "question_id" to item.long("id"),
                    "repetition" to (item.long("repetition") ?: 0), "index" to index))
            }
        }
        val responseId = ++lastResponseId
        responseList += obj("id" to responseId, "form_id" to formId,
            "user_id" to account.getAsJsonObject("prefs").long("userId"),
            "vehicle_id" to call.form["vehicle_id"]?.toLongOrNull(), "driver_id" to call.form["driver_id"]?.toLongOrNull(),
            "app_version" to call.form["app_version"], "json" to json, "pictureResponseLocators" to locators)
        call.reply(200, obj("success" to true, "id" to responseId, "pictureResponseLocators" to locators))
    }

    // Photos an answer carries: each image of a takepicture, one signature, one damage photo
    private fun photoCount(item: JsonObject): Int {
        val response = item.text("response")
        val answered = !response.isNullOrEmpty() && response != "null"
        return when (item.text("type")) {
            "signature" -> if (answered) 1 else 0
            "takepicture" -> if (answered) imageCount(item["responseDisplay"])?.takeIf { it > 0 } ?: 1 else 0
            "vehicle_damage" -> if (item.text("photosInfo").let { !it.isNullOrEmpty() && it != "[]" && it != "null" }) 1 else 0
            else -> 0
        }
    }

    // responseDisplay holds a JSON array of images, as text or as an array
    private fun imageCount(display: JsonElement?): Int? = when {
        display == null || display.isJsonNull -> null
        display.isJsonArray -> display.asJsonArray.size()
        else -> runCatching { JsonParser.parseString(display.asString).asJsonArray.size() }.getOrNull()
    }

    private fun uploadPhoto(call: Call) {
        val id = call.query["response_id"]?.toLongOrNull()
        if (id == null || id !in locatorIds) return call.reply(404, fail("Unknown response id."))
        val photo = call.form["photo"]
        if (photo.isNullOrEmpty()) return call.reply(400, fail("No photo."))
        photoMap[id] = photo
        call.reply(200, obj("success" to true))
    }

    // POIs and POI groups

    // Active items, or with changed_since every item changed since then (deactivated ones too)
    private fun changed(name: String, call: Call): List<JsonObject> {
        val since = call.query["changed_since"]?.toLongOrNull() ?: 0
        return objects(name).filter { if (since > 0) (it.long("updated") ?: 0) >= since else active(it) }
    }

    private fun listPois(call: Call) {
        val size = call.query["page_size"]?.toIntOrNull()?.takeIf { it > 0 } ?: 1000
        val page = call.query["page_num"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        call.ok(array(changed("pois", call).sortedBy { it.long("id") }.drop(page * size).take(size)))
    }

    private fun createGroup(call: Call) {
        val name = call.form["name"]
        val color = call.form["color"]
        if (name.isNullOrBlank() || color.isNullOrBlank()) return call.reply(400, fail("name and color are required"))
        val group = obj("id" to nextId("poiGroups"), "name" to name, "color" to color, "deactivated" to 0, "updated" to now())
        list("poiGroups").add(group)
        createdGroupList += group
        call.reply(200, obj("success" to true, "id" to group.long("id")))
    }

    private fun updateGroup(call: Call) {
        val group = find("poiGroups", call.form["id"]?.toLongOrNull()) ?: return call.reply(404, fail("POI group not found."))
        call.form["name"]?.let { group.addProperty("name", it) }
        call.form["color"]?.let { group.addProperty("color", it) }
        group.addProperty("updated", now())
        groupUpdateList += obj(*call.form.toList().toTypedArray())
        call.reply(200, obj("success" to true, "id" to group.long("id")))
    }

    private fun createPoi(call: Call) {
        val form = call.form
        if (form["name"].isNullOrBlank() || form["x"]?.toDoubleOrNull() == null || form["y"]?.toDoubleOrNull() == null) {
            return call.reply(400, fail("name, x and y are required"))
        }
        val poi = obj("id" to nextId("pois"), "name" to "", "y" to 0.0, "x" to 0.0, "radius" to 0.0, "is_round" to 1,
            "corners" to "", "area" to 0.0, "group_id" to -1, "contact" to null, "use_as_address" to false,
            "remote_id" to null, "deactivated" to 0)
        applyPoiForm(poi, form)
        list("pois").add(poi)
        createdPoiList += poi
        call.reply(200, obj("success" to true, "id" to poi.long("id")))
    }

    private fun updatePoi(call: Call, id: String) {
        val poi = find("pois", id.toLongOrNull()) ?: return call.reply(404, fail("POI not found."))
        applyPoiForm(poi, call.form)
        poiUpdateList += obj(*call.form.toList().toTypedArray()).apply { addProperty("id", poi.long("id")) }
        call.reply(200, obj("success" to true, "id" to poi.long("id")))
    }

    private fun applyPoiForm(poi: JsonObject, form: Map<String, String>) {
        listOf("x", "y", "radius", "area").forEach { key -> form[key]?.toDoubleOrNull()?.let { poi.addProperty(key, it) } }
        listOf("name", "corners", "contact", "remote_id").forEach { key -> form[key]?.let { poi.addProperty(key, it) } }
        form["is_round"]?.toIntOrNull()?.let { poi.addProperty("is_round", it) }
        form["group_id"]?.toLongOrNull()?.let { poi.addProperty("group_id", it) }
        form["use_as_address"]?.let { poi.addProperty("use_as_address", it == "1" || it == "true") }
        poi.addProperty("updated", now())
    }

    // The app's Poi model, by its Kotlin names
    private fun getPoi(call: Call, id: String) {
        val poi = find("pois", id.toLongOrNull()) ?: return call.reply(404, fail("POI not found."))
        call.ok(obj("localId" to 0, "serverId" to poi.long("id"), "name" to poi.text("name"),
            "latitude" to poi.double("y"), "longitude" to poi.double("x"), "radius" to poi.double("radius"),
            "isRound" to (poi.long("is_round") == 1L), "localGroupId" to null,
            "serverGroupId" to poi.long("group_id")?.takeIf { it > 0 }, "corners" to (poi.text("corners") ?: ""),
            "area" to poi.double("area"), "remoteId" to poi.text("remote_id"), "contact" to poi.text("contact"),
            "useAsAddress" to (poi.text("use_as_address") == "true")))
    }

    // The refuels library's search: by a name hint or in an area "swLng,swLat,neLng,neLat"
    private fun searchPois(call: Call) {
        val pois = objects("pois").filter { active(it) }
        val hint = call.query["hint"]
        val area = call.query["area"]?.split(",")?.mapNotNull { it.trim().toDoubleOrNull() }
        val found = when {
            hint != null -> pois.filter { it.text("name").orEmpty().contains(hint, ignoreCase = true) }
            area != null && area.size == 4 -> pois.filter { it.double("x") in area[0]..area[2] && it.double("y") in area[1]..area[3] }
            else -> return call.reply(400, fail("hint or area (swLng,swLat,neLng,neLat) is required"))
        }
        call.ok(array(found.map {
            obj("id" to it.long("id"), "name" to it.text("name"), "latitude" to it.double("y"), "longitude" to it.double("x"),
                "groupId" to it.long("group_id"), "area" to it.double("area"), "remoteId" to it.text("remote_id"))
        }))
    }

    // Jobs

    private fun jobs(call: Call, account: JsonObject, cmd: String?, post: Boolean) {
        val userId = account.getAsJsonObject("prefs").long("userId")
        when {
            cmd == "getAssignedToMe" -> call.ok(array(objects("jobs").filter { it.long("assigned_user_id") == userId }))
            cmd == "detail" -> find("jobs", call.query["id"]?.toLongOrNull())?.let { call.ok(it) }
                ?: call.reply(404, fail("Job not found."))
            cmd == "create" && post -> createJob(call, account)
            cmd == "update" && post -> updateJob(call)
            else -> call.reply(400, fail("unknown command"))
        }
    }

    private fun createJob(call: Call, account: JsonObject) {
        if (call.form["objective"].isNullOrBlank()) return call.reply(400, jobReply(null, "objective is required"))
        val prefs = account.getAsJsonObject("prefs")
        val pending = objects("jobStatuses").firstOrNull { it.long("workflow_role") == 0L }?.long("id") ?: 1
        val job = obj("id" to nextId("jobs"), "client_id" to prefs.long("clientId"), "creation_date" to stamp(),
            "objective" to "", "created_by" to prefs.long("userId"), "status" to pending, "form_ids" to JsonArray(),
            "last_status_change_date" to stamp())
        applyJobForm(job, call.form)
        list("jobs").add(job)
        createdJobList += job
        call.reply(200, jobReply(job.long("id")))
    }

    private fun updateJob(call: Call) {
        val job = find("jobs", call.query["id"]?.toLongOrNull()) ?: return call.reply(404, jobReply(null, "Job not found."))
        val oldStatus = job.long("status")
        applyJobForm(job, call.form)
        val status = job.long("status")
        if (status != oldStatus) {
            if ("last_status_change_date" !in call.form) job.addProperty("last_status_change_date", stamp())
            // Completion and cancellation close the job
            val role = find("jobStatuses", status)?.long("workflow_role") ?: 0
            if (role != 0L && job.long("closed_date") == null) job.addProperty("closed_date", now())
        }
        jobUpdateList += obj(*call.form.toList().toTypedArray()).apply { addProperty("id", job.long("id")) }
        call.reply(200, jobReply(job.long("id")))
    }

    // Form fields come as ApiJob's JSON names, values as text; lists are comma-separated
    private fun applyJobForm(job: JsonObject, form: Map<String, String>) {
        for ((key, value) in form) when (key) {
            "id" -> Unit
            in JOB_NUMBERS -> value.toLongOrNull()?.let { job.addProperty(key, it) }
            "form_ids", "recurrence_exceptions" -> job.add(key, gson.toJsonTree(value.split(",").mapNotNull { it.trim().toLongOrNull() }))
            "latestLocation" -> job.add(key, parseObject(value) ?: JsonNull.INSTANCE)
            else -> job.addProperty(key, value)
        }
    }

    private fun jobReply(id: Long?, error: String? = null) = obj("success" to (error == null), "data" to obj("id" to id))
        .apply { if (error != null) addProperty("errorMsg", error) }

    // Notifications and refuels

    private fun notifications(call: Call, cmd: String?) {
        val player = call.query["player_id"]
        val guid = call.query["guid"]
        when {
            player.isNullOrEmpty() -> call.reply(400, fail("player_id is required"))
            cmd == "register" && !guid.isNullOrEmpty() -> {
                registrations[player] = guid
                call.reply(200, obj("success" to true))
            }
            cmd == "unregister" -> call.reply(200, obj("success" to (registrations.remove(player) != null)))
            else -> call.reply(400, fail("unknown command"))
        }
    }

    private fun storeRefuel(call: Call) {
        val refuel = parseObject(call.form["json"]) ?: return call.reply(400, fail("json is not a JSON object."))
        refuelList += refuel
        call.reply(200, obj("success" to true))
    }

    // JSON helpers

    private fun list(name: String): JsonArray = data[name]?.takeIf { it.isJsonArray }?.asJsonArray
        ?: JsonArray().also { data.add(name, it) }

    private fun objects(name: String): List<JsonObject> = list(name).filter { it.isJsonObject }.map { it.asJsonObject }

    private fun find(name: String, id: Long?): JsonObject? = objects(name).firstOrNull { id != null && it.long("id") == id }

    private fun nextId(name: String): Long = (objects(name).mapNotNull { it.long("id") }.maxOrNull() ?: 0) + 1

    private fun active(item: JsonObject) = (item.long("deactivated") ?: 0) == 0L

    private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject().apply {
        pairs.forEach { (key, value) -> add(key, value as? JsonElement ?: gson.toJsonTree(value)) }
    }

    private fun array(items: List<JsonElement>) = JsonArray().apply { items.forEach { add(it) } }

    private fun fail(message: String) = obj("success" to false, "errorMsg" to message)

    private fun Call.ok(payload: JsonElement?) = reply(200, obj("success" to true, "data" to payload))

    private fun parseObject(text: String?): JsonObject? =
        text?.let { runCatching { JsonParser.parseString(it).asJsonObject }.getOrNull() }

    private fun JsonObject.text(key: String): String? =
        get(key)?.takeUnless { it.isJsonNull }?.let { if (it.isJsonPrimitive) it.asString else it.toString() }

    private fun JsonObject.long(key: String): Long? = text(key)?.let { it.toLongOrNull() ?: it.toDoubleOrNull()?.toLong() }

    private fun JsonObject.double(key: String): Double = text(key)?.toDoubleOrNull() ?: 0.0

    private fun format(pattern: String) = SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    private fun stamp() = format("yyyy-MM-dd HH:mm:ssZ").format(Date())

    private fun now() = System.currentTimeMillis() / 1000

    companion object {
        /** The data file, relative to the project root */
        const val DATA_FILE = "stubs/server/data.json"
        const val COOKIE = "session"
        const val NO_VEHICLE = "Driver not assigned to any vehicle."
        private val JOB_NUMBERS = setOf("client_id", "created_by", "status", "assigned_user_id", "duration", "poi_id",
            "closed_date", "job_type_id")
    }
}
