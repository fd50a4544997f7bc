package app.hop.android.ui.screens

import android.content.Context
import android.content.Intent
import app.hop.android.i18n.tr
import app.hop.android.share.AppShare
import app.hop.android.share.InstalledApk

/** The share intent for the cached APK, or null when it cannot be built. */
internal fun apkChoiceSendIntent(context: Context, apk: InstalledApk): Intent? =
  runCatching { AppShare.sendIntent(context, apk, tr("Wyślij HOP")) }.getOrNull()
