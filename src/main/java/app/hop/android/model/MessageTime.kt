package app.hop.android.model

import app.hop.android.i18n.tr
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Czas wiadomości: deklarowany czas nadawcy, o ile jego zegar nie wybiega zbyt daleko
 * przed nasz; w przeciwnym razie czas odbioru.
 */
internal object MessageTime {
    /** Jak daleko przed naszym zegarem może być czas nadawcy, by wciąż mu wierzyć. */
    const val FUTURE_SKEW_SEC = 900L

    /** Próg "spóźnione": odstęp między wysłaniem a odbiorem. */
    const val LATE_SEC = 120L

    /**
     * Locale.ROOT keeps the output independent of the device locale.
     */
    private val HHMM = DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT)
    /**
     * The day is unpadded and the month padded, for example "5.03".
     */
    private val DATE = DateTimeFormatter.ofPattern("d.MM", Locale.ROOT)

    /**
     * Czas pokazywany przy wiadomości: deklarowany, gdy zegar nadawcy jest wiarygodny,
     * inaczej czas odbioru.
     */
    fun shownSec(sentSec: Long, receivedSec: Long): Long =
        if (senderClockSane(sentSec, receivedSec)) sentSec else receivedSec

    /**
     * Czy wiadomość dotarła później niż [LATE_SEC] po wysłaniu — tylko przy wiarygodnym
     * zegarze nadawcy.
     */
    fun late(sentSec: Long, receivedSec: Long): Boolean =
        senderClockSane(sentSec, receivedSec) && receivedSec - sentSec > LATE_SEC

    /** Czas zapisu wiadomości: pokazywany, ale nigdy późniejszy niż czas odbioru. */
    fun writtenSec(sentSec: Long, receivedSec: Long): Long =
        minOf(shownSec(sentSec, receivedSec), receivedSec)

    /**
     * Indeks, pod który wstawić [m] w [list]: cofa się od końca nad wiadomościami o późniejszym
     * [ChatItem.writtenSec], ale nie dalej niż [LATE_SEC] przed czasem [m].
     */
    fun insertAt(list: List<ChatItem>, m: ChatItem): Int {
        var i = list.size
        while (i > 0) {
            val older = list[i - 1]
            // An equal writtenSec stops the scan, so ties keep arrival order with m placed after.
            if (older.atSec < m.atSec - LATE_SEC || older.writtenSec <= m.writtenSec) break
            i--
        }
        // The result is list.size when the last item already precedes m, and 0 only when every
        // item was passed.
        return i
    }

    /** Krótka metka czasu odbioru w strefie [zone]: dziś, wczoraj albo z datą. */
    fun receivedLabel(receivedSec: Long, nowSec: Long, zone: ZoneId = ZoneId.systemDefault()): String {
        // Both instants use the same zone, so today and yesterday follow that zone's calendar
        // days.
        val received = Instant.ofEpochSecond(receivedSec).atZone(zone)
        val day = Instant.ofEpochSecond(nowSec).atZone(zone).toLocalDate()
        val time = received.format(HHMM)
        // Future days and anything older than yesterday fall to the dated form.
        return when (received.toLocalDate()) {
            day -> tr("odebrano {0}", time)
            day.minusDays(1) -> tr("odebrano wczoraj {0}", time)
            else -> tr("odebrano {0}, {1}", received.format(DATE), time)
        }
    }

    /** Pełny opis czasu odbioru w strefie [zone]: dziś, wczoraj albo z datą. */
    fun receivedDescription(
        receivedSec: Long,
        nowSec: Long,
        zone: ZoneId = ZoneId.systemDefault(),
    ): String {
        // The day logic matches receivedLabel and only the wording differs, so keep the two in
        // step.
        val received = Instant.ofEpochSecond(receivedSec).atZone(zone)
        val day = Instant.ofEpochSecond(nowSec).atZone(zone).toLocalDate()
        val time = received.format(HHMM)
        return when (received.toLocalDate()) {
            day -> tr("Odebrana o {0}", time)
            day.minusDays(1) -> tr("Odebrana wczoraj o {0}", time)
            else -> tr("Odebrana {0} o {1}", received.format(DATE), time)
        }
    }

    /** Czy [sentSec] nie wybiega więcej niż [FUTURE_SKEW_SEC] przed [receivedSec]. */
    fun senderClockSane(sentSec: Long, receivedSec: Long): Boolean =
        sentSec - receivedSec <= FUTURE_SKEW_SEC
}
