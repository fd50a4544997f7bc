/*
 * Pairs a GeoPoint with a Long timestamp, atMs.
 */
package app.hop.android.location

import app.hop.core.model.GeoPoint

data class Fix(val point: GeoPoint, val atMs: Long)
