/*
 * Links the user's lottery-site account by reading their recent purchases and handing them to the
 * view model. onCreate builds a 90-day date window, sets up a WebView for login and starts
 * GetBuyListAsync at page 1. That task fetches one buy-list page with the WebView's cookies, turns
 * each row into a JSON record, passes the records to the view model and chains itself to the next
 * page while pages come back full. Each lotto 6/45 row also starts a GetLottoDetailAsync that
 * fetches the picked numbers and reports them separately. If the list says the user is not logged
 * in, the login page is shown, and a redirect to the success URL hides it and restarts the
 * loading.
 */
package com.ixrotix.lotto.ui.link_dhlottery

import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.ixrotix.base.util.PWebViewUtil
import com.ixrotix.lotto.R
import com.ixrotix.lotto.base.LottonowBaseActivity
import io.reactivex.rxjava3.disposables.CompositeDisposable
import java.util.Calendar
import java.util.Locale
import kr.peldezo.closeProgressBar
import kr.peldezo.getLogger
import kr.peldezo.onNextNullable
import kr.peldezo.view.SMProgressBar
import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.Connection
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

class LinkDHLotteryActivity : LottonowBaseActivity() {
    private val disposables = CompositeDisposable()
    val URL_LOGIN = "https://m.dhlottery.co.kr/user.do?method=loginm&returnUrl=lottonow%3A%2F%2Fsuccess"
    // the site the purchase pages are read from; the system property "dhlottery.url" points it elsewhere
    val URL_SITE = System.getProperty("dhlottery.url", "https://www.dhlottery.co.kr")
    val URL_BUY_LIST = "$URL_SITE/myPage.do?method=lottoBuyList&sortOrder=DESC&lottoId=&winGrade=2"
    val URL_LOTTO_DETAIL = "$URL_SITE/myPage.do?method=lotto645Detail"

    private lateinit var viewModel: LinkDHLotteryViewModel

    /**
     * Both dates are "yyyy-MM-dd" strings set in onCreate before loginCheck runs, and every
     * buy-list request reads them, so no task may start before they are assigned.
     */
    lateinit var today: String
    lateinit var ago90: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_link_dhlottery)

        viewModel = ViewModelProvider(this)[LinkDHLotteryViewModel::class.java]

        findViewById<AppCompatImageButton>(R.id.btn_toolbar_back).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }
        })
        findViewById<AppCompatButton>(R.id.btn_close).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }
        })
        findViewById<AppCompatButton>(R.id.btn_go_buy_history).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                setResult(RESULT_OK)
                finish()
            }
        })
        findViewById<AppCompatButton>(R.id.btn_add_buy_history).setOnClickListener(AddBuyHistoryClickListener(this))


        // Calendar months are zero-based, hence the +1, and %02d pads to two digits, so month
        // index 2 becomes "03".
        var cal = Calendar.getInstance(Locale.KOREA)
        today = "${cal.get(Calendar.YEAR)}-${String.format("%02d", cal.get(Calendar.MONTH)+1)}-${String.format("%02d", cal.get(Calendar.DAY_OF_MONTH))}"
        // Subtracting 90 days lets Calendar roll back across month and year boundaries, so ago90
        // is the start of a window that ends at today.
        cal.add(Calendar.DAY_OF_MONTH, -90)
        ago90 = "${cal.get(Calendar.YEAR)}-${String.format("%02d", cal.get(Calendar.MONTH)+1)}-${String.format("%02d", cal.get(Calendar.DAY_OF_MONTH))}"


        PWebViewUtil.setWebViewInit(findViewById(R.id.web_view))
        findViewById<WebView>(R.id.web_view).webChromeClient = LinkDHLotteryWebChromeClient()
        // Decides which navigations stay inside the WebView and which one marks a finished login.
        findViewById<WebView>(R.id.web_view).webViewClient = object : WebViewClient(){
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                getLogger().info("url ::: $url")
                // Either the returnUrl given in URL_LOGIN or the mobile main page counts as a
                // finished login, so the list layout is shown and loading restarts with the new
                // session cookies; returning true stops the WebView from loading it.
                if(url == "lottonow://success" || url == "https://m.dhlottery.co.kr/common.do?method=main"){
                    findViewById<ConstraintLayout>(R.id.layout_login)?.visibility = View.GONE
                    findViewById<ConstraintLayout>(R.id.layout_list).visibility = View.VISIBLE
                    loginCheck()
                    return true
                } else if(url!!.startsWith("https://m.dhlottery.co.kr/user.do?method=loginm") ||
                    url == "https://m.dhlottery.co.kr/common.do?method=loginResult" ||
                    url == "https://m.dhlottery.co.kr/"){
                    // Login pages and the login result load in the WebView as usual, since the
                    // base method returns false.
                    return super.shouldOverrideUrlLoading(view, url)
                } else {
                    // Any other URL is handed to an outside app, and the true below keeps the
                    // WebView from loading it.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(intent)
                }
                return true
            }
        }

        findViewById<RecyclerView>(R.id.list).adapter = BuyListAdapter(this)

        // Every value emitted on buyData goes to BuyDataConsumer; the subscription is kept in
        // disposables so onDestroy can clear it.
        disposables.add(viewModel.buyData.subscribe(BuyDataConsumer(this)))

        // Tries the buy list at once, so an existing WebView session skips the login page; login
        // only appears if the site reports the user is not logged in.
        loginCheck()
    }

    private fun loginCheck(){
        // Emits an empty array before page 1 to clear earlier results, because later pages are
        // appended through addBuyData.
        viewModel.buyData.onNextNullable(JSONArray())
        SMProgressBar.show(this, "구매내역을 불러오는 중입니다.")
        GetBuyListAsync(1).execute()
    }

    private fun login(){
        findViewById<ConstraintLayout>(R.id.layout_login).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.layout_list).visibility = View.GONE

        // The login and list layouts are swapped before loading, so only the WebView is visible
        // while the user logs in.
        findViewById<WebView>(R.id.web_view).loadUrl(URL_LOGIN)
    }

    /**
     * Fetches one page of the purchase list on a background thread and parses it on the main
     * thread; page is 1-based and is sent as nowPage.
     */
    inner class GetBuyListAsync : AsyncTask<Void, Void, Document?> {
        private val page: Int

        constructor(page: Int){
            this.page = page
        }

        override fun doInBackground(vararg params: Void?): Document? {
            try{
                // Each date is sent twice: without dashes for the search fields and with dashes
                // for the calendar fields.
                val url = "$URL_BUY_LIST&nowPage=$page&searchStartDate=${ago90.replace("-", "")}&searchEndDate=${today.replace("-", "")}&calendarStartDt=${ago90}&calendarEndDt=$today"
                val connect = Jsoup.connect(url)
                getLogger().info(url)
                connect.method(Connection.Method.GET)
                // Cookies copied from the WebView's CookieManager make this request run with the
                // session the user logged in with.
                connect.cookies(this@LinkDHLotteryActivity.getCookies())
                val response = connect.execute()
                return Jsoup.parse(response.body())
            }catch (e: Exception){
                e.printStackTrace()
                return null
            }
        }

        override fun onPostExecute(result: Document?) {
            super.onPostExecute(result)

            try{
                // A failed fetch ends the page chain with the progress bar closed and no rows
                // added.
                if(result == null){
                    this@LinkDHLotteryActivity.closeProgressBar()
                    return
                }

                getLogger().info("##################################### page :::::::: $page")

                val buyHistories = JSONArray()
                // Only the first tbody is read; if there is none, the index throws and the catch
                // below closes the progress bar.
                val tbody = result.body().getElementsByTag("tbody")[0]
                for(tr in tbody.getElementsByTag("tr")){
                    getLogger().info("################ ${tr.html()}")
                    val tds = tr.getElementsByTag("td")

                    getLogger().info("################ td0 ${tds[0].html()}")
                    // When the first cell holds one of these messages, the page has no purchases:
                    // the login message switches to the login page, while the no-results message
                    // just ends loading.
                    if(tds[0].text() == "로그인 후 이용이 가능합니다."){
                        this@LinkDHLotteryActivity.closeProgressBar()
                        login()
                        return
                    } else if(tds[0].text() == "조회 결과가 없습니다."){
                        this@LinkDHLotteryActivity.closeProgressBar()
                        return
                    }
                    // A page with no element of class "current" ends loading, and rows already
                    // collected from it are dropped, because addBuyData is never reached.
                    if(result.body().getElementsByClass("current").size == 0){
                        this@LinkDHLotteryActivity.closeProgressBar()
                        return
                    }


                    when(tds[1].text()){
                        "연금복권720" -> {
                            // The third cell is split on "조": the left part is the group and each
                            // of the first six characters of the right part becomes no1 to no6, so
                            // "3조123456" gives grp "3", no1 "1" and no6 "6".
                            val tds3split = tds[3].text().trim().split("조")
                            val json = JSONObject()
                                .put("lot_type", "7")
                                .put("drw_no", tds[2].text().trim())
                                .put("reg_type", "W")
                                .put("buy_dt", tds[0].text().trim())
                                .put("checked", true)
                                .put("enabled", true)

                            val list = JSONObject()
                                .put("no1", tds3split[1].substring(0,1))
                                .put("no2", tds3split[1].substring(1,2))
                                .put("no3", tds3split[1].substring(2,3))
                                .put("no4", tds3split[1].substring(3,4))
                                .put("no5", tds3split[1].substring(4,5))
                                .put("no6", tds3split[1].substring(5,6))
                                .put("type", "s")
                                .put("grp", tds3split[0])

                            // The drawing number is zero-padded to four digits, so 12 becomes
                            // "0012", and is followed by the group, "s" and the digit string.
                            json.put("qr_data", "v=pd12${String.format("%04d",tds[2].text().trim().toLong())}${tds3split[0]}s${tds3split[1]}")
                            json.put("list", JSONArray().put(list))

                            buyHistories.put(json)
                        }
                        "로또6/45" -> {
                            // While the sixth cell shows this status, the activity finishes with a
                            // toast and nothing from this page is kept.
                            if(tds[5].text() == "당첨결과 반영중"){
                                this@LinkDHLotteryActivity.closeProgressBar()

                                finish()

                                Toast.makeText(this@LinkDHLotteryActivity, "당첨결과 반영 시간에는 불러올 수 없습니다.", Toast.LENGTH_SHORT).show()
                                return
                            }

                            // The fourth cell's HTML holds a call with quoted arguments; the text
                            // between the first "(" and ")" is split on commas with quotes
                            // removed, so "f('A','B','C')" gives order number A, barcode B and
                            // issue number C.
                            val arr = tds[3].html().substring(tds[3].html().indexOf("(") + 1, tds[3].html().indexOf(")")).replace("'", "").split(",")
                            val json = JSONObject()
                                .put("lot_type", "L")
                                .put("drw_no", tds[2].text().trim())
                                .put("reg_type", "W")
                                .put("order_no", arr[0].trim())
                                .put("barcode", arr[1].trim())
                                .put("issue_no", arr[2].trim())
                                .put("buy_dt", tds[0].text().trim())
                                .put("checked", false)
                                .put("enabled", false)

                            buyHistories.put(json)
                            // The record goes out without numbers, unchecked and disabled; its
                            // numbers arrive later from this detail task.
                            GetLottoDetailAsync(json).execute()
                        }
                        else -> {

                        }
                    }
                }

                getLogger().info(buyHistories.toString())

                this@LinkDHLotteryActivity.viewModel.addBuyData(buyHistories)

                // a full page of 10 rows, of any lottery, means there may be another page
                if(tbody.getElementsByTag("tr").size == 10){
                    GetBuyListAsync(page+1).execute()
                } else {
                    this@LinkDHLotteryActivity.closeProgressBar()
                }
            }catch (e: Exception) {
                e.printStackTrace()
                this@LinkDHLotteryActivity.closeProgressBar()
            }
        }
    }


    /**
     * Fetches the picked numbers of one lotto 6/45 ticket, using the three identifiers stored from
     * its buy-list row.
     */
    inner class GetLottoDetailAsync : AsyncTask<Void, Void, Document?> {
        private val item: JSONObject

        constructor(item: JSONObject){
            this.item = item
        }

        override fun doInBackground(vararg params: Void?): Document? {
            try{
                val url = "$URL_LOTTO_DETAIL&orderNo=${item.optString("order_no")}&barcode=${item.optString("barcode")}&issueNo=${item.optString("issue_no")}"
                val connect = Jsoup.connect(url)
                getLogger().info(url)
                connect.method(Connection.Method.GET)
                connect.cookies(this@LinkDHLotteryActivity.getCookies())
                val response = connect.execute()
                return Jsoup.parse(response.body())
            }catch (e: Exception){
                e.printStackTrace()
                return null
            }
        }

        /**
         * A failed fetch is dropped silently, so that record keeps no numbers.
         */
        override fun onPostExecute(result: Document?) {
            super.onPostExecute(result)

            if(result == null)
                return

            try {
                val list = JSONArray()
                // Each li in the first "selected" element is one game; split on spaces, its text
                // has the six numbers at positions 2 to 7, so "x y 1 2 3 4 5 6" gives no1 "1"
                // through no6 "6".
                for(li in result.body().getElementsByClass("selected")[0].getElementsByTag("li")){
                    val spl = li.text().trim().split(" ")
                    list.put(
                        JSONObject()
                            .put("type", "")
                            .put("no1", spl[2])
                            .put("no2", spl[3])
                            .put("no3", spl[4])
                            .put("no4", spl[5])
                            .put("no5", spl[6])
                            .put("no6", spl[7])
                    )
                }

                // Keyed by the same three identifiers as the record added by GetBuyListAsync, so
                // the view model can match the numbers to that record.
                this@LinkDHLotteryActivity.viewModel.addLottoDetailData(
                    item.optString("order_no"),
                    item.optString("barcode"),
                    item.optString("issue_no"),
                    list)
            }catch (e: Exception) {
                e.printStackTrace()
                this@LinkDHLotteryActivity.closeProgressBar()
            }
        }

    }

    /**
     * Turns the WebView's cookie header for the mobile site, such as "a=1; b=2", into the map
     * {a=1, b=2}; returns an empty map when no cookie is stored.
     */
    fun getCookies() : Map<String, String>{
        var cookieMap = mutableMapOf<String, String>()
        val cookies = CookieManager.getInstance().getCookie("https://m.dhlottery.co.kr")
        cookies?.let {
            for(cookie in cookies.split(";")){
                // Splits at the first "=" only, so a value that itself contains "=" is kept whole.
                val key = cookie.substring(0, cookie.indexOf("=")).trim()
                val value = cookie.substring(cookie.indexOf("=") + 1).trim()
                this.getLogger().info("########## cookie : $key")
                cookieMap.put(key, value)
            }
        }
        return cookieMap
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing disposes the buyData subscription so BuyDataConsumer no longer receives values
        // for this finished activity.
        disposables.clear()
    }
}
