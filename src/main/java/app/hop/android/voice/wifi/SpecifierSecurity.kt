/*
 * Security mode passed to the join plan when requesting a network, and named in the warning logged
 * when the request fails.
 */
package app.hop.android.voice.wifi

enum class SpecifierSecurity { WPA2, WPA3 }
