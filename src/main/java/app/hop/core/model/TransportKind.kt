/*
 * Names the transports a Route can record for reaching its destination.
 */
package app.hop.core.model

enum class TransportKind { WIFI_AWARE, NEARBY_CONNECTIONS, WIFI_DIRECT, LOCAL_NETWORK, BLUETOOTH_LE, APPLE_P2P, INTERNET, SIMULATED }
