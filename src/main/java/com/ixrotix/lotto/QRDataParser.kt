package com.ixrotix.lotto

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads a lottery ticket's QR text into the object history/add takes.
 * 6/45: "...v=" + 4-digit round + five games, each a letter and 12 digits ("n000000000000" is an
 * empty game). 720+: "...v=pd12" + 4-digit round + group + "s" + 6 digits.
 */
object QRDataParser {
    private val LOTTO = Regex("v=(\\d{4})((?:[a-z]\\d{12}){5})")
    private val PENSION = Regex("v=pd12(\\d{4})(\\d)s(\\d{6})")

    fun checkQRCode(context: Context, text: String): JSONObject? {
        PENSION.find(text)?.let { match ->
            val (round, grp, digits) = match.destructured
            val game = JSONObject().put("grp", grp).put("type", "s")
            (1..6).forEach { game.put("no$it", digits.substring(it - 1, it)) }
            return ticket("7", round, text, JSONArray().put(game))
        }
        LOTTO.find(text)?.let { match ->
            val (round, games) = match.destructured
            val list = JSONArray()
            games.chunked(13).filter { it[0] != 'n' }.forEach { g ->
                val game = JSONObject().put("type", g.substring(0, 1))
                (1..6).forEach { game.put("no$it", g.substring(it * 2 - 1, it * 2 + 1).toInt()) }
                list.put(game)
            }
            return if (list.length() == 0) null else ticket("L", round, text, list)
        }
        return null
    }

    private fun ticket(lotType: String, round: String, text: String, list: JSONArray) = JSONObject()
        .put("lot_type", lotType)
        .put("drw_no", round.toInt().toString())
        .put("reg_type", "Q")
        .put("qr_data", text)
        .put("list", list)
}
