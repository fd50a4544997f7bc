/*
 * Problem codes for an empty or overlong name, a short or overlong password, an overlong
 * description, and language.
 */
package app.hop.android.voice

enum class DraftProblem { NAME_EMPTY, NAME_TOO_LONG, PASSWORD_SHORT, PASSWORD_TOO_LONG, DESCRIPTION_TOO_LONG, LANGUAGE }
