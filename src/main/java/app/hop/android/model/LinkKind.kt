package app.hop.android.model

import app.hop.core.model.TransportKind

/**
 * Rodzaj linku do peera. Kolejność wpisów = priorytet przy kilku równoległych linkach
 * (zob. [primary]).
 */
enum class LinkKind {
    /**
     * Declaration order is the priority that primary reads, so reordering these changes which link
     * wins.
     */
    WIFI_AWARE,
    WIFI_LAN,
    NEARBY,
    BLUETOOTH,
    INTERNET,
    ;

    internal companion object {
        /** Rzutuje transport na rodzaj linku; transport symulowany nie ma odpowiednika. */
        fun of(t: TransportKind): LinkKind? = when (t) {
            TransportKind.WIFI_AWARE -> WIFI_AWARE
            // Three transports collapse to WIFI_LAN, so the exact transport cannot be recovered
            // from the kind.
            TransportKind.LOCAL_NETWORK,
            TransportKind.WIFI_DIRECT,
            TransportKind.APPLE_P2P,
            -> WIFI_LAN

            TransportKind.NEARBY_CONNECTIONS -> NEARBY
            TransportKind.BLUETOOTH_LE -> BLUETOOTH
            TransportKind.INTERNET -> INTERNET
            // Callers must handle null here, because simulated links have no kind.
            TransportKind.SIMULATED -> null
        }

        /** Pierwszy w kolejności priorytetu rodzaj z zestawu albo null, gdy zestaw jest pusty. */
        fun primary(kinds: Set<LinkKind>): LinkKind? = entries.firstOrNull { it in kinds }
    }
}
