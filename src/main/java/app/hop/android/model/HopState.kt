package app.hop.android.model

import app.hop.android.i18n.trp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Clock time (HH:mm) in the default locale for a timestamp in seconds. */
fun timeLabel(sec: Long): String =
    SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(sec * 1000))

/**
 * A duration in the screen language: seconds below a minute, minutes below an hour,
 * days for whole days, otherwise hours.
 */
internal fun durationLabel(sec: Long): String {
    if (sec < 60) return "$sec s"
    if (sec < 3600) return "${sec / 60} min"
    // Only exact multiples of a day show as days: 172800 gives 2 days, but 90000 falls through to
    // 25 h. trp picks the plural form for d.
    if (sec % 86400 == 0L) {
        val d = sec / 86400
        return "$d ${trp(d.toInt(), "dzień|dni|dni")}"
    }
    // Integer division truncates, so 5400 s shows as 1 h.
    return "${sec / 3600} h"
}
