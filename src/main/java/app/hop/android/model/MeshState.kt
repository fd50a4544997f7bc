package app.hop.android.model

/**
 * Exactly one state holds at a time, so a when over it must cover all three.
 */
internal enum class MeshState { ACTIVE, SEARCHING, NOBODY }
