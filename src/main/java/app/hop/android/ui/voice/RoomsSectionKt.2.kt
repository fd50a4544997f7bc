package app.hop.android.ui.voice
