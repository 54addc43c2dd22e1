/**
 * Stand-in for the app's own lottery API backend (BASE_URL + "/api/v1/...", see LottonowAPI),
 * which can't be had here.
 *
 * A small in-memory HTTP server on 127.0.0.1: users and their notification flags, the purchase
 * history (tickets scanned or imported, checked against the draws), number recommendations and
 * nearby stores from a JSON file. It runs its own weekly draws: every round whose draw date is on
 * or before [LottoApiServer.today] exists, with numbers derived from the round (the same every run).
 *
 * Every endpoint is a JSON POST answered with {"status":"success","result":...} or
 * {"status":"fail","errorMessage":"..."}.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.LocalDate
import java.util.Locale
import java.util.Random
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class LottoApiServer(
    port: Int = 0,
    storeFile: File = File("stubs/data/stores.json"),
    val today: LocalDate = LocalDate.now(),
) {
    private class Fail(message: String) : Exception(message)

    private class User(var pushToken: String, var reviewYn: String) {
        val recv = RECV_KEYS.associateWith { "Y" }.toMutableMap()
    }
    private class Game(val nos: List<Int>, val grp: Int?, val type: String)
    private class Ticket(val hisNo: Int, val userId: String, val lotType: String, val drwNo: Int,
                         val regType: String, val qrData: String, val games: List<Game>)
    private class Store(val name: String, val address: String, val lat: Double, val lng: Double)
    private class LottoDraw(val round: Int, val win: List<Int>, val bonus: Int)
    private class PensionDraw(val round: Int, val grp: Int, val win: List<Int>, val bonus: List<Int>)

    private val requestedPort = port
    private val stores: List<Store> = loadStores(storeFile)
    private val lock = Any()
    private val users = HashMap<String, User>()
    private val tickets = ArrayList<Ticket>()
    private var nextHisNo = 1
    private val random = SecureRandom()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** The next request to this endpoint (e.g. "draw/list") is answered as a server in trouble would: 503 and a failure. */
    @Volatile var failing: String? = null

    val port: Int get() = server?.address?.port ?: error("LottoApiServer is not started")
    val baseUrl: String get() = "http://127.0.0.1:$port/lotto"

    fun start(): LottoApiServer {
        check(server == null) { "already started" }
        val pool = Executors.newFixedThreadPool(4) { r -> Thread(r, "lotto-api").apply { isDaemon = true } }
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", requestedPort), 0)
        http.createContext("/") { handle(it) }
        http.setExecutor(pool)
        http.start()
        server = http
        executor = pool
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    // ---- HTTP plumbing ----

    private fun handle(ex: HttpExchange) {
        var code = 200
        val answer: JSONObject = try {
            val endpoint = ex.requestURI.path.removePrefix(PREFIX)
            val route = if (ex.requestURI.path.startsWith(PREFIX)) routes[endpoint] else null
            when {
                route == null -> { code = 404; fail("존재하지 않는 API입니다.") }
                ex.requestMethod != "POST" -> { code = 405; fail("POST로 요청해 주세요.") }
                endpoint == failing -> { failing = null; code = 503; fail("서버 점검 중입니다.") }
                else -> {
                    val text = ex.requestBody.readBytes().toString(Charsets.UTF_8).trim()
                    val body = if (text.isEmpty()) JSONObject() else
                        try { JSONObject(text) } catch (e: Exception) { throw Fail("요청 형식이 올바르지 않습니다.") }
                    val result = synchronized(lock) { route(body) }
                    JSONObject().put("status", "success").put("result", result)
                }
            }
        } catch (e: Fail) {
            fail(e.message!!)
        } catch (e: Exception) {
            e.printStackTrace()
            code = 500
            fail("서버 오류가 발생했습니다.")
        }
        val bytes = answer.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=UTF-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun fail(message: String) = JSONObject().put("status", "fail").put("errorMessage", message)

    private val routes: Map<String, (JSONObject) -> Any> = mapOf(
        "user/login" to ::login, "user/info" to ::userInfo, "user/update_recv" to ::updateRecv,
        "draw/list" to ::drawList, "draw/latest" to ::drawLatest, "recommend/recommend" to ::recommend,
        "history/add" to ::historyAdd, "history/addList" to ::historyAddList,
        "history/delete" to ::historyDelete, "history/list" to ::historyList, "firm/list" to ::firmList,
    )

    // ---- users ----

    private fun userId(body: JSONObject): String =
        body.optString("user_id").trim().ifEmpty { throw Fail("사용자 정보가 없습니다.") }

    private fun knownUser(body: JSONObject): User = users[userId(body)] ?: throw Fail("등록되지 않은 사용자입니다.")

    private fun login(body: JSONObject): Any {
        val id = userId(body)
        val user = users.getOrPut(id) { User("", "N") }
        user.pushToken = body.optString("push_token", user.pushToken)
        user.reviewYn = body.optString("review_yn", user.reviewYn)
        return JSONObject().put("user_id", id)
    }

    private fun recvJson(user: User) = JSONObject().apply { RECV_KEYS.forEach { put(it, user.recv[it]) } }

    private fun userInfo(body: JSONObject): Any = recvJson(knownUser(body))

    private fun updateRecv(body: JSONObject): Any {
        val user = knownUser(body)
        val key = RECV_KEYS.filter { body.has(it) }.singleOrNull() ?: throw Fail("변경할 알림 설정을 하나만 보내 주세요.")
        val value = body.optString(key)
        if (value != "Y" && value != "N") throw Fail("알림 설정 값은 Y 또는 N이어야 합니다.")
        user.recv[key] = value
        return recvJson(user)
    }

    // ---- draws ----

    private fun lottoDraw(round: Int): LottoDraw {
        val picked = (1..45).shuffled(Random(round * 1_000_003L + 645)).take(7)
        return LottoDraw(round, picked.take(6).sorted(), picked[6])
    }

    private fun pensionDraw(round: Int): PensionDraw {
        val rnd = Random(round * 1_000_003L + 720)
        return PensionDraw(round, 1 + rnd.nextInt(5), List(6) { rnd.nextInt(10) }, List(6) { rnd.nextInt(10) })
    }

    private fun lottoDrawn(round: Int) = round in 1..Rounds.lastLottoRound(today)
    private fun pensionDrawn(round: Int) = round in 1..Rounds.lastPensionRound(today)

    private fun lottoJson(d: LottoDraw): JSONObject {
        val o = JSONObject().put("drw_no", d.round).put("drw_dttm", Rounds.lottoDrawDate(d.round).toString())
        d.win.forEachIndexed { i, n -> o.put("win_no${i + 1}", n) }
        val w = d.win
        fun arr(f: (Int) -> Boolean) = JSONArray().apply { w.filter(f).forEach { put(it) } }
        val detail = JSONObject().put("sum", w.sum()).put("unit_sum", w.sumOf { it % 10 })
            .put("odd", arr { it % 2 == 1 }).put("even", arr { it % 2 == 0 })
            .put("low", arr { it <= 22 }).put("high", arr { it >= 23 })
            .put("yellow", arr { it <= 10 }).put("blue", arr { it in 11..20 }).put("red", arr { it in 21..30 })
            .put("gray", arr { it in 31..40 }).put("green", arr { it >= 41 })
        return o.put("bonus_no1", d.bonus).put("detail", detail)
    }

    private fun pensionJson(d: PensionDraw): JSONObject {
        val o = JSONObject().put("drw_no", d.round).put("drw_dttm", Rounds.pensionDrawDate(d.round).toString())
            .put("grp", d.grp)
        for (i in 0 until 6) o.put("win_no${i + 1}", d.win[i]).put("bonus_no${i + 1}", d.bonus[i])
        return o
    }

    private fun drawList(body: JSONObject): Any {
        val page = page(body)
        val last = when (body.optString("lot_type")) {
            "L" -> Rounds.lastLottoRound(today)
            "7" -> Rounds.lastPensionRound(today)
            else -> throw Fail("복권 종류가 올바르지 않습니다.")
        }
        val list = JSONArray()
        val first = last - (page - 1) * DRAW_PAGE
        for (round in first downTo maxOf(1, first - DRAW_PAGE + 1)) {
            list.put(if (body.optString("lot_type") == "L") lottoJson(lottoDraw(round)) else pensionJson(pensionDraw(round)))
        }
        return JSONObject().put("list", list)
    }

    private fun drawLatest(body: JSONObject): Any {
        val l = Rounds.lastLottoRound(today)
        val p = Rounds.lastPensionRound(today)
        return JSONObject()
            .put("lotto", if (l > 0) lottoJson(lottoDraw(l)) else JSONObject.NULL)
            .put("720", if (p > 0) pensionJson(pensionDraw(p)) else JSONObject.NULL)
    }

    private fun page(body: JSONObject): Int {
        if (!body.has("page")) return 1
        val p = toInt(body.opt("page")) ?: throw Fail("페이지 번호가 올바르지 않습니다.")
        if (p < 1) throw Fail("페이지 번호가 올바르지 않습니다.")
        return p
    }

    // ---- recommend ----

    private fun intSet(body: JSONObject, key: String): Set<Int> {
        val arr = body.optJSONArray(key) ?: return emptySet()
        return (0 until arr.length()).map { toInt(arr.opt(it)) ?: throw Fail("추천 조건이 올바르지 않습니다.") }.toSet()
    }

    private fun recommend(body: JSONObject): Any {
        val count = toInt(body.opt("count")) ?: 0
        if (count !in 1..MAX_RECOMMEND) throw Fail("추천 개수는 1~${MAX_RECOMMEND}개 사이여야 합니다.")
        val include = intSet(body, "include")
        val exclude = intSet(body, "exclude")
        val list = JSONArray()
        when (body.optString("lot_type")) {
            "L" -> {
                if ((include + exclude).any { it !in 1..45 }) throw Fail("번호는 1~45 사이여야 합니다.")
                if (include.size > 6) throw Fail("고정수는 6개까지 선택할 수 있습니다.")
                if (include.any { it in exclude }) throw Fail("고정수와 제외수가 겹칩니다.")
                val pool = (1..45).filter { it !in include && it !in exclude }
                if (include.size + pool.size < 6) throw Fail("조건에 맞는 번호를 만들 수 없습니다.")
                repeat(count) {
                    val nos = (include + pool.shuffled(random).take(6 - include.size)).sorted()
                    list.put(JSONObject().apply { nos.forEachIndexed { i, n -> put("no${i + 1}", n) } })
                }
            }
            "7" -> {
                val grpInclude = intSet(body, "grp_include")
                val grps = (grpInclude.ifEmpty { (1..5).toSet() } - intSet(body, "grp_exclude")).filter { it in 1..5 }
                if (include.any { it in exclude }) throw Fail("고정수와 제외수가 겹칩니다.")
                val fixed = include.filter { it in 0..9 }
                val digits = (0..9).filter { it !in exclude }
                if (grps.isEmpty() || digits.isEmpty() || fixed.size > 6) throw Fail("조건에 맞는 번호를 만들 수 없습니다.")
                repeat(count) {
                    val o = JSONObject().put("grp", grps[random.nextInt(grps.size)])
                    // every included digit takes one position at random; the others take any digit not excluded
                    val nos = IntArray(6) { digits[random.nextInt(digits.size)] }
                    (0..5).shuffled(random).zip(fixed).forEach { (pos, d) -> nos[pos] = d }
                    nos.forEachIndexed { i, n -> o.put("no${i + 1}", n) }
                    list.put(o)
                }
            }
            else -> throw Fail("복권 종류가 올바르지 않습니다.")
        }
        return JSONObject().put("list", list)
    }

    // ---- history ----

    /** Validates one ticket object as the app sends it; numbers are normalised to ints. */
    private fun parseTicket(userId: String, t: JSONObject): Ticket {
        val bad = { what: String -> Fail("복권 정보가 올바르지 않습니다. ($what)") }
        val lotType = t.optString("lot_type")
        if (lotType != "L" && lotType != "7") throw Fail("복권 종류가 올바르지 않습니다.")
        val drwNo = toInt(t.opt("drw_no"))?.takeIf { it >= 1 } ?: throw bad("회차")
        val regType = t.optString("reg_type", "Q")
        if (regType != "Q" && regType != "W") throw bad("등록 방식")
        val qrData = t.optString("qr_data").trim().ifEmpty { throw bad("QR") }
        val arr = t.optJSONArray("list")?.takeIf { it.length() in 1..5 } ?: throw bad("게임 목록")
        val games = (0 until arr.length()).map { i ->
            val g = arr.optJSONObject(i) ?: throw bad("게임 목록")
            val nos = (1..6).map { toInt(g.opt("no$it")) ?: throw bad("번호") }
            val type = g.optString("type")
            if (lotType == "L") {
                if (nos.any { it !in 1..45 } || nos.toSet().size != 6) throw bad("번호")
                Game(nos, null, type)
            } else {
                if (nos.any { it !in 0..9 }) throw bad("번호")
                Game(nos, toInt(g.opt("grp"))?.takeIf { it in 1..5 } ?: throw bad("조"), type)
            }
        }
        return Ticket(0, userId, lotType, drwNo, regType, qrData, games)
    }

    /** Tickets are the same when their QR payloads match from "v=" on (a scanned code may carry a URL prefix). */
    private fun qrKey(qr: String) = qr.substring(maxOf(0, qr.indexOf("v=")))

    private fun isDuplicate(t: Ticket) = tickets.any { it.userId == t.userId && qrKey(it.qrData) == qrKey(t.qrData) }

    private fun store(t: Ticket): Ticket =
        Ticket(nextHisNo++, t.userId, t.lotType, t.drwNo, t.regType, t.qrData, t.games).also { tickets.add(it) }

    private fun historyAdd(body: JSONObject): Any {
        val ticket = parseTicket(userId(body), body)
        if (isDuplicate(ticket)) throw Fail("이미 등록된 복권입니다.")
        return JSONObject().put("list", JSONArray().put(rowJson(store(ticket))))
    }

    private fun historyAddList(body: JSONObject): Any {
        val id = userId(body)
        val arr = body.optJSONArray("list") ?: throw Fail("등록할 복권이 없습니다.")
        val parsed = (0 until arr.length()).map { parseTicket(id, arr.optJSONObject(it) ?: throw Fail("복권 정보가 올바르지 않습니다.")) }
        var added = 0
        for (t in parsed) if (!isDuplicate(t)) { store(t); added++ }
        return JSONObject().put("count", added)
    }

    private fun historyDelete(body: JSONObject): Any {
        val id = userId(body)
        val hisNo = toInt(body.opt("his_no"))
        if (!tickets.removeIf { it.userId == id && it.hisNo == hisNo }) throw Fail("구매 내역을 찾을 수 없습니다.")
        return JSONObject().put("his_no", hisNo)
    }

    private fun historyList(body: JSONObject): Any {
        val id = userId(body)
        val page = page(body)
        val mine = tickets.filter { it.userId == id }.sortedByDescending { it.hisNo }
        val list = JSONArray()
        mine.drop((page - 1) * HISTORY_PAGE).take(HISTORY_PAGE).forEach { list.put(rowJson(it)) }
        val lotto = mine.filter { it.lotType == "L" }.sumOf { it.games.size } * PRICE
        val pension = mine.count { it.lotType == "7" } * PRICE
        val purchase = JSONObject().put("amount_total", won(lotto + pension))
            .put("amount_lotto", won(lotto)).put("amount_720", won(pension))
        return JSONObject().put("list", list).put("purchase", purchase)
    }

    private fun won(amount: Int) = String.format(Locale.US, "%,d원", amount)

    /** One history row: the ticket, its round's result when drawn, and each game's win_check. */
    private fun rowJson(t: Ticket): JSONObject {
        val row = JSONObject().put("his_no", t.hisNo).put("lot_type", t.lotType).put("drw_no", t.drwNo)
            .put("reg_type", t.regType).put("qr_data", t.qrData)
        val lotto = if (t.lotType == "L" && lottoDrawn(t.drwNo)) lottoDraw(t.drwNo) else null
        val pension = if (t.lotType == "7" && pensionDrawn(t.drwNo)) pensionDraw(t.drwNo) else null
        when {
            lotto != null -> {
                row.put("drw_dttm", Rounds.lottoDrawDate(t.drwNo).toString())
                lotto.win.forEachIndexed { i, n -> row.put("win_no${i + 1}", n) }
                row.put("bonus_no1", lotto.bonus)
            }
            pension != null -> {
                row.put("drw_dttm", Rounds.pensionDrawDate(t.drwNo).toString()).put("win_grp", pension.grp)
                for (i in 0 until 6) row.put("win_no${i + 1}", pension.win[i]).put("bonus_no${i + 1}", pension.bonus[i])
            }
            else -> row.put("drw_dttm", JSONObject.NULL)
        }
        val games = JSONArray()
        for (g in t.games) {
            val o = JSONObject()
            g.nos.forEachIndexed { i, n -> o.put("no${i + 1}", n) }
            if (g.grp != null) o.put("grp", g.grp)
            if (g.type.isNotEmpty()) o.put("type", g.type)
            val rank = when {
                lotto != null -> lottoRank(g, lotto)
                pension != null -> pensionRank(g, pension)
                else -> "X"
            }
            val name = when (rank) { "X" -> "미추첨"; "N" -> "낙첨"; "B" -> "보너스"; else -> "${rank}등" }
            games.put(o.put("win_check", JSONObject().put("win_check", rank).put("win_check_name", name)))
        }
        return row.put("game_list", games)
    }

    private fun lottoRank(g: Game, d: LottoDraw): String {
        val m = g.nos.count { it in d.win }
        return when {
            m == 6 -> "1"
            m == 5 && d.bonus in g.nos -> "2"
            m == 5 -> "3"
            m == 4 -> "4"
            m == 3 -> "5"
            else -> "N"
        }
    }

    private fun pensionRank(g: Game, d: PensionDraw): String {
        if (g.nos == d.win) return if (g.grp == d.grp) "1" else "2"
        for (k in 5 downTo 1) if (g.nos.takeLast(k) == d.win.takeLast(k)) return (9 - k).toString()
        return if (g.nos == d.bonus) "B" else "N"
    }

    // ---- stores ----

    private fun firmList(body: JSONObject): Any {
        val lat = body.optDouble("lat")
        val lng = body.optDouble("lng")
        if (lat.isNaN() || lng.isNaN() || lat !in -90.0..90.0 || lng !in -180.0..180.0) throw Fail("위치 정보가 올바르지 않습니다.")
        val list = JSONArray()
        stores.map { it to distance(lat, lng, it.lat, it.lng) }.sortedBy { it.second }.take(MAX_STORES).forEach { (s, m) ->
            list.put(JSONObject().put("name", s.name).put("address", s.address).put("lat", s.lat).put("lng", s.lng)
                .put("distance", Math.round(m).toInt()))
        }
        return JSONObject().put("list", list)
    }

    /** Great-circle distance in meters (haversine). */
    private fun distance(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2).pow(2)
        return 2 * EARTH_RADIUS_M * asin(sqrt(a))
    }

    companion object {
        private const val PREFIX = "/lotto/api/v1/"
        private val RECV_KEYS = listOf("recv_draw_lotto", "recv_draw_720", "recv_deadline_lotto", "recv_deadline_720")
        private const val DRAW_PAGE = 20
        private const val HISTORY_PAGE = 10
        private const val PRICE = 1000
        private const val MAX_RECOMMEND = 50
        private const val MAX_STORES = 20
        private const val EARTH_RADIUS_M = 6_371_000.0

        /** Accepts 3, 3.0, "3" and "03"; anything else (fractions, text, null) gives null. */
        private fun toInt(v: Any?): Int? {
            val d = when (v) {
                is Number -> v.toDouble()
                is String -> v.trim().toDoubleOrNull()
                else -> null
            } ?: return null
            return if (d == Math.floor(d) && d in -1e9..1e9) d.toInt() else null
        }

        private fun loadStores(file: File): List<Store> {
            require(file.isFile) { "store file not found: ${file.absolutePath}" }
            val arr = JSONArray(file.readText(Charsets.UTF_8))
            return (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                Store(o.getString("name"), o.getString("address"), o.getDouble("lat"), o.getDouble("lng"))
            }
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val server = LottoApiServer(port = args.getOrNull(0)?.toInt() ?: 8080).start()
            println(server.baseUrl)
            Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
            Thread.currentThread().join()
        }
    }
}
