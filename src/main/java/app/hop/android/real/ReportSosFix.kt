package app.hop.android.real

import app.hop.android.location.Fix

/** Wysyła pozycję SOS z podanego odczytu lokalizacji. */
internal suspend fun RealController.reportSosFix(fix: Fix) = sendSosPosition(fix.point, fix.atMs)
