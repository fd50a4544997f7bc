package app.hop.android.ui.screens

import android.content.Context
import app.hop.android.share.PreparedApk
import app.hop.android.share.SharePrepare

/** The APK as [PreparedApk] cached it. */
internal fun cachedApk(context: Context): SharePrepare.Result.Ready? =
  PreparedApk.cached(context)
