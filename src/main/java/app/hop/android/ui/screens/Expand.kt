/*
 * Marks which part, if any, is expanded: NONE or NICKNAME.
 */
package app.hop.android.ui.screens

enum class Expand { NONE, NICKNAME }
