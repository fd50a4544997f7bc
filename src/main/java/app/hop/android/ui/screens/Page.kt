package app.hop.android.ui.screens

/** One pager page: a chip label, a title line with an optional accent part, and a body beneath it. */
private data class Page(val chip: String, val title: String, val accent: String? = null, val body: String = "")
