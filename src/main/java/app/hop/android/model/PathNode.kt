package app.hop.android.model

/** One node on a path; its name may be unknown. */
data class PathNode(val name: String?)
