/**
 * LotterySiteServer: a stand-in for the lottery operator's web site (dhlottery.co.kr), the pages
 * that LinkDHLotteryActivity uses: login, the account's purchase list and one 6/45 ticket's detail.
 * It is NOT the real site. It serves one small account read from a data file
 * (stubs/data/lottery_account.json, purchase dates given as "days_ago" relative to [today]) and
 * writes HTML shaped for the activity's Jsoup parser, not a copy of the operator's markup.
 *
 *  - POST /userSsl.do?method=login   form userId, password[, returnUrl] -> Set-Cookie JSESSIONID, 302 to
 *                                    returnUrl (or a 200 page); wrong credentials -> 200 "login failed" page
 *  - GET  /user.do?method=loginm     a login form posting to the above (for a WebView); method=logout ends the session
 *  - GET  /myPage.do?method=lottoBuyList&nowPage=N&searchStartDate=yyyyMMdd&searchEndDate=yyyyMMdd[&lottoId=LO40|LP72][&sortOrder=ASC]
 *  - GET  /myPage.do?method=lotto645Detail&orderNo=..&barcode=..&issueNo=..
 * Binds 127.0.0.1 only; sessions live in memory.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.SecureRandom
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

class LotterySiteServer(
    port: Int = 0,
    accountFile: File = File("stubs/data/lottery_account.json"),
    val today: LocalDate = LocalDate.now(),
) {
    private class Purchase(
        val date: LocalDate, val lotto: Boolean, val round: Int,
        val orderNo: String = "", val barcode: String = "", val issueNo: String = "",
        val mode: String = "", val games: List<List<Int>> = emptyList(), val grp: Int = 0, val number: String = "",
        val name: String = "연금복권720",
    )

    private val requestedPort = port
    private val userId: String
    private val password: String
    private val purchases: List<Purchase>
    private val sessions: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val random = SecureRandom()
    @Volatile private var server: HttpServer? = null
    @Volatile private var executor: ExecutorService? = null

    val cookieName: String = "JSESSIONID"
    val port: Int get() = server?.address?.port ?: requestedPort
    val baseUrl: String get() = "http://127.0.0.1:$port"

    init {
        val root = JSONObject(accountFile.readText(Charsets.UTF_8))
        userId = root.getString("userId")
        password = root.getString("password")
        val list = root.getJSONArray("purchases")
        purchases = (0 until list.length()).map { readPurchase(list.getJSONObject(it)) }
    }

    private fun readPurchase(m: JSONObject): Purchase {
        val date = today.minusDays(m.getLong("days_ago"))
        // another lottery (a "name" given): listed with its own name and ticket number, never read by the app
        if (m.has("name")) return Purchase(date, false, m.getInt("round"), name = m.getString("name"), number = m.getString("number"))
        if (m.getString("game") != "lotto645") return Purchase(date, false, Rounds.pensionRoundFor(date), grp = m.getInt("grp"), number = m.getString("number"))
        val games = m.getJSONArray("games").let { gs -> (0 until gs.length()).map { i -> gs.getJSONArray(i).let { g -> (0 until g.length()).map { g.getInt(it) } } } }
        return Purchase(date, true, Rounds.lottoRoundFor(date), m.getString("order_no"), m.getString("barcode"), m.getString("issue_no"), m.optString("mode", "자동"), games)
    }

    @Synchronized fun start(): LotterySiteServer {
        check(server == null) { "already started" }
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0)
        val ex = Executors.newFixedThreadPool(8) { r -> Thread(r, "lottery-site").apply { isDaemon = true } }
        s.executor = ex
        s.createContext("/") { handle(it) }
        s.start()
        server = s; executor = ex
        return this
    }

    @Synchronized fun stop() {
        server?.stop(0); executor?.shutdownNow()
        server = null; executor = null
    }

    /** Logs in over HTTP against this server; the session cookie's value, or null when refused. */
    fun login(userId: String, password: String): String? {
        val c = URI("$baseUrl/userSsl.do?method=login").toURL().openConnection() as HttpURLConnection
        try {
            c.requestMethod = "POST"; c.doOutput = true; c.instanceFollowRedirects = false
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            c.outputStream.use { it.write("userId=${enc(userId)}&password=${enc(password)}".toByteArray()) }
            c.responseCode
            return c.headerFields.filterKeys { it.equals("Set-Cookie", ignoreCase = true) }.values.flatten()
                .map { it.substringBefore(';').trim() }.firstOrNull { it.startsWith("$cookieName=") }?.substringAfter('=')
        } finally { c.disconnect() }
    }

    private fun handle(ex: HttpExchange) = ex.use {
        try {
            val q = params(ex.requestURI.rawQuery)
            val form = if (ex.requestMethod == "POST") params(ex.requestBody.readBytes().toString(Charsets.UTF_8)) else emptyMap()
            val session = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }
                .filter { it.substringBefore('=') == cookieName }.map { it.substringAfter('=') }.firstOrNull { it in sessions }
            when ("${ex.requestURI.path}?${q["method"]}") {
                "/userSsl.do?login" -> if (ex.requestMethod == "POST") login(ex, q + form) else send(ex, 200, loginPage(q["returnUrl"]))
                "/user.do?loginm", "/user.do?login" -> send(ex, 200, loginPage(q["returnUrl"]))
                "/user.do?logout" -> { session?.let { sessions.remove(it) }; send(ex, 200, page("로그아웃", "<p>로그아웃되었습니다.</p>")) }
                "/myPage.do?lottoBuyList" -> send(ex, 200, buyList(q, session != null))
                "/myPage.do?lotto645Detail" -> send(ex, 200, detail(q, session != null))
                else -> send(ex, 404, page("404", "<p>페이지를 찾을 수 없습니다.</p>"))
            }
        } catch (e: Exception) {
            send(ex, 500, page("500", "<p>${esc(e.toString())}</p>"))
        }
    }

    private fun login(ex: HttpExchange, f: Map<String, String>) {
        if (f["userId"] != userId || f["password"] != password)
            return send(ex, 200, page("로그인 실패", "<p class=\"error\">로그인에 실패했습니다. 아이디 또는 비밀번호가 일치하지 않습니다.</p>"))
        val sid = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02X".format(it) }
        sessions.add(sid)
        ex.responseHeaders.add("Set-Cookie", "$cookieName=$sid; Path=/")
        val back = f["returnUrl"]
        if (back.isNullOrEmpty()) return send(ex, 200, page("로그인", "<p>로그인되었습니다.</p>"))
        ex.responseHeaders.add("Location", back)
        send(ex, 302, page("로그인", "<p><a href=\"${esc(back)}\">계속</a></p>"))
    }

    private fun loginPage(back: String?) = page("로그인", "<form method=\"post\" action=\"/userSsl.do?method=login\">" +
        "<input type=\"hidden\" name=\"returnUrl\" value=\"${esc(back ?: "")}\"><input name=\"userId\" placeholder=\"아이디\">" +
        "<input name=\"password\" type=\"password\" placeholder=\"비밀번호\"><button type=\"submit\">로그인</button></form>")

    private fun buyList(q: Map<String, String>, loggedIn: Boolean): String {
        if (!loggedIn) return page("구매내역", table(message("로그인 후 이용이 가능합니다.")))
        val from = day(q["searchStartDate"]) ?: LocalDate.MIN
        val to = day(q["searchEndDate"]) ?: today
        val kind = when (q["lottoId"]) { "LO40" -> true; "LP72" -> false; else -> null }
        val hits = purchases.filter { !it.date.isBefore(from) && !it.date.isAfter(to) && (kind == null || it.lotto == kind && (kind || it.grp != 0)) }
        val rows = if (q["sortOrder"] == "ASC") hits.sortedBy { it.date } else hits.sortedByDescending { it.date }
        val nowPage = q["nowPage"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val slice = rows.drop((nowPage - 1) * PAGE_SIZE).take(PAGE_SIZE)
        if (slice.isEmpty()) return page("구매내역", table(message("조회 결과가 없습니다.")))
        val pages = (rows.size + PAGE_SIZE - 1) / PAGE_SIZE
        val paging = (1..pages).joinToString(" ") { if (it == nowPage) "<strong class=\"current\">$it</strong>" else "<a href=\"#\" data-page=\"$it\">$it</a>" }
        return page("구매내역", table(slice.joinToString("") { row(it) }) + "<div class=\"paginate\">$paging</div>")
    }

    private fun row(p: Purchase): String {
        val draw = if (p.lotto) Rounds.lottoDrawDate(p.round) else Rounds.pensionDrawDate(p.round)
        // No "(" may come before detailPop's: the app reads td3.html() between the first "(" and ")".
        val ticket = if (p.lotto) "<a href=\"javascript:detailPop('${p.orderNo}','${p.barcode}','${p.issueNo}');\">${p.barcode}</a>"
        else if (p.grp == 0) p.number else "${p.grp}조${p.number}"
        return "<tr><td>${p.date}</td><td>${if (p.lotto) "로또6/45" else p.name}</td><td>${p.round}</td><td>$ticket</td>" +
            "<td>${if (p.lotto) p.games.size else 1}</td><td>${if (draw.isAfter(today)) "미추첨" else "추첨완료"}</td></tr>"
    }

    private fun detail(q: Map<String, String>, loggedIn: Boolean): String {
        val p = purchases.firstOrNull { loggedIn && it.lotto && it.orderNo == q["orderNo"] && it.barcode == q["barcode"] && it.issueNo == q["issueNo"] }
            ?: return page("구매 상세", "<p class=\"nodata\">${if (loggedIn) "해당 복권 정보가 없습니다." else "로그인 후 이용이 가능합니다."}</p>")
        // li.text() must read "A 자동 03 11 25 31 40 44": single spaces, numbers at tokens 2..7.
        val lis = p.games.withIndex().joinToString("") { (i, g) ->
            "<li><strong>${'A' + i}</strong> <span>${p.mode}</span> " + g.joinToString(" ") { "<span>%02d</span>".format(it) } + "</li>"
        }
        return page("구매 상세", "<h2>로또6/45 제${p.round}회</h2><p>구입일 ${p.date} / 추첨일 ${Rounds.lottoDrawDate(p.round)}</p>" +
            "<div class=\"selected\"><ul>$lis</ul></div>")
    }

    private fun table(body: String) = "<table class=\"tbl_data\"><thead><tr><th>구입일자</th><th>복권명</th><th>회차</th>" +
        "<th>선택번호/복권번호</th><th>구입매수</th><th>당첨결과</th></tr></thead><tbody>$body</tbody></table>"

    private fun message(text: String) = "<tr><td colspan=\"6\" class=\"nodata\">$text</td></tr>"

    private fun page(title: String, body: String) =
        "<!DOCTYPE html>\n<html lang=\"ko\"><head><meta charset=\"utf-8\"><title>$title</title></head><body>$body</body></html>"

    private fun send(ex: HttpExchange, code: Int, html: String) {
        val bytes = html.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "text/html; charset=UTF-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    companion object {
        private const val PAGE_SIZE = 10
        private val YMD: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd")

        private fun day(s: String?): LocalDate? = s?.takeIf { it.isNotBlank() }?.let { runCatching { LocalDate.parse(it.replace("-", ""), YMD) }.getOrNull() }
        private fun enc(s: String) = URLEncoder.encode(s, Charsets.UTF_8)
        private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;")
        private fun params(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8) }

        /** args[0] = port (default 8081), args[1] = account file (default stubs/data/lottery_account.json). */
        @JvmStatic fun main(args: Array<String>) {
            val server = LotterySiteServer(args.getOrNull(0)?.toInt() ?: 8081, File(args.getOrNull(1) ?: "stubs/data/lottery_account.json")).start()
            Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
            println(server.baseUrl)
            Thread.currentThread().join()
        }
    }
}
