package stubs

import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * Round arithmetic for the two weekly games, shared by the stand-in servers.
 * 6/45 (Lotto): round 1 was drawn on Saturday 2002-12-07, then one round a week.
 * 720+ (pension): round 1 was drawn on Thursday 2020-05-07, then one round a week.
 */
object Rounds {
    private val LOTTO_FIRST: LocalDate = LocalDate.of(2002, 12, 7)
    private val PENSION_FIRST: LocalDate = LocalDate.of(2020, 5, 7)

    fun lottoDrawDate(round: Int): LocalDate = drawDate(LOTTO_FIRST, round)
    fun pensionDrawDate(round: Int): LocalDate = drawDate(PENSION_FIRST, round)

    /** The first round whose draw date is on or after [date]: the round a ticket bought that day plays. */
    fun lottoRoundFor(date: LocalDate): Int = roundFor(LOTTO_FIRST, date)
    fun pensionRoundFor(date: LocalDate): Int = roundFor(PENSION_FIRST, date)

    /** The newest round drawn on or before [date]; 0 if none has been drawn yet. */
    fun lastLottoRound(date: LocalDate): Int = lastRound(LOTTO_FIRST, date)
    fun lastPensionRound(date: LocalDate): Int = lastRound(PENSION_FIRST, date)

    private fun drawDate(first: LocalDate, round: Int): LocalDate {
        require(round >= 1) { "round must be >= 1, was $round" }
        return first.plusWeeks(round - 1L)
    }

    private fun roundFor(first: LocalDate, date: LocalDate): Int {
        val days = ChronoUnit.DAYS.between(first, date)
        return if (days <= 0) 1 else ((days + 6) / 7 + 1).toInt()
    }

    private fun lastRound(first: LocalDate, date: LocalDate): Int {
        val days = ChronoUnit.DAYS.between(first, date)
        return if (days < 0) 0 else (days / 7 + 1).toInt()
    }
}
