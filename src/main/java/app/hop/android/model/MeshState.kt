/*
 * Lists the three mesh states: ACTIVE, SEARCHING and NOBODY.
 */
package app.hop.android.model

enum class MeshState { ACTIVE, SEARCHING, NOBODY }
