/*
 * Enumerates five page identifiers: nearby, battery, privacy, appearance and about.
 */
package app.hop.android.ui.screens

enum class YouPage { NEARBY, BATTERY, PRIVACY, APPEARANCE, ABOUT }
