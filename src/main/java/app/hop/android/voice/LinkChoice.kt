package app.hop.android.voice

/**
 * Sieć na starcie. AUTO rozwiązuje [CreateSheet.autoLink]: na Wi-Fi ⇒
 * Shared, w przeciwnym razie Hotspot.
 */
enum class LinkChoice {
    /**
     * resolved() maps AUTO to HOTSPOT without Wi-Fi knowledge, whereas CreateSheet.autoLink can
     * pick SHARED.
     */
    AUTO, HOTSPOT, SHARED;

    /** AUTO bez wiedzy o sieci → HOTSPOT; pozostałe bez zmian. */
    fun resolved(): LinkChoice = if (this == AUTO) HOTSPOT else this
}
