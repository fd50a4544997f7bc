package app.hop.android.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import app.hop.android.partner.PositionMemory
import app.hop.core.model.GeoPoint
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlin.math.roundToInt

/**
 * Position fixes: the last known fix from any provider, and a continuous updates flow
 * that can also feed [PositionMemory].
 */
object Positioning {

    /** True when either fine or coarse location is granted. */
    fun hasPermission(context: Context): Boolean =
        context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /** Whether the device's location master switch is on, independent of the app's runtime
     *  permission ([hasPermission]). A null [LocationManager] is treated as off. */
    fun isLocationOn(context: Context): Boolean {
        val lm = context.getSystemService(LocationManager::class.java) ?: return false
        // Before API 28 there is no single master switch, so location counts as on when either the
        // GPS or the network provider is enabled.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) lm.isLocationEnabled
        else lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    /** Converts a platform [Location] into a [Fix]; accuracy is rounded to whole metres (at least 1)
     *  and left out when the location has none. */
    fun Location.toFix(): Fix = Fix(
        GeoPoint.of(latitude, longitude, if (hasAccuracy()) accuracy.roundToInt().coerceAtLeast(1) else null),
        time,
    )

    /** Newest last-known fix across the enabled providers, or null without location permission or
     *  when that fix is older than [maxAgeMs]. A returned fix is also recorded in [PositionMemory]. */
    fun lastKnown(context: Context, maxAgeMs: Long = 10 * 60_000L): Fix? {
        if (!hasPermission(context)) return null
        val lm = context.getSystemService(LocationManager::class.java) ?: return null
        // Each provider lookup is guarded so one that throws is skipped instead of failing the
        // whole call, and the fix with the newest time wins.
        val best = lm.getProviders(true)
            .mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time }
            ?.takeIf { System.currentTimeMillis() - it.time <= maxAgeMs }
            ?: return null
        // Only fixes that passed the age check reach PositionMemory.
        return best.toFix().also { PositionMemory.remember(it.point, it.atMs) }
    }

    /** Newest cached last-known fix across the enabled providers, with no freshness filter
     *  (contrast [lastKnown]). Never writes to [PositionMemory]. */
    fun peekLastKnown(context: Context): Fix? {
        if (!hasPermission(context)) return null
        val lm = context.getSystemService(LocationManager::class.java) ?: return null
        return runCatching { lm.getProviders(true) }.getOrDefault(emptyList())
            .mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time }
            ?.toFix()
    }

    /** Continuous fixes from the GPS and network providers (distinct values only) until the
     *  collector is cancelled. Completes immediately without emitting if there is no
     *  [LocationManager] or no permission. A last-known fix at most two minutes old is emitted
     *  first. With [remember] set, the seed comes from [lastKnown] and every live fix is recorded
     *  in [PositionMemory]; otherwise the seed comes from [peekLastKnown]. */
    fun updates(context: Context, intervalMs: Long = 1_000L, remember: Boolean = true): Flow<Fix> = callbackFlow {
        val lm = context.getSystemService(LocationManager::class.java)
        // Closing before returning lets the flow complete empty, because callbackFlow fails if the
        // block ends with the channel open and no awaitClose.
        if (lm == null || !hasPermission(context)) { close(); return@callbackFlow }
        var best: Location? = null
        val seed = if (remember) lastKnown(context, 120_000L)
            else peekLastKnown(context)?.takeIf { System.currentTimeMillis() - it.atMs <= 120_000L }
        // The seed is sent directly, not through offer, so best stays null and the first live fix
        // is never filtered.
        seed?.let { trySend(it) }
        fun offer(loc: Location) {
            val prev = best
            // Within 20 s of the last accepted fix, drop fixes without accuracy, fixes clearly less
            // accurate than it, and fixes older than it.
            if (prev != null && loc.time - prev.time <= 20_000L &&
                (!loc.hasAccuracy() ||
                    (prev.hasAccuracy() && !(loc.accuracy <= prev.accuracy * 1.5f)) ||
                    loc.time < prev.time)
            ) return
            // Past 20 s any fix is accepted, however inaccurate. For example, after a 10 m fix, a
            // 16 m fix 5 s later is dropped because the limit is 15 m, but the same fix 25 s later
            // is accepted.
            best = loc
            val f = loc.toFix()
            if (remember) PositionMemory.remember(f.point, f.atMs)
            // trySend never blocks the looper callback, and a fix is lost if the buffer is full.
            trySend(f)
        }
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) { offer(location) }
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
            @Deprecated("Deprecated in Java")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        }
        // Only providers present on the device are requested, each one guarded so a failure on one
        // still leaves the other running. A minimum distance of 0 means fixes arrive on time
        // alone.
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { runCatching { lm.allProviders.contains(it) }.getOrDefault(false) }
        for (p in providers) runCatching {
            lm.requestLocationUpdates(p, intervalMs, 0f, listener, Looper.getMainLooper())
        }
        awaitClose { lm.removeUpdates(listener) }
    }.distinctUntilChanged()
}
