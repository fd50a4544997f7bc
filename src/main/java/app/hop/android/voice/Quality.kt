/*
 * Signal-quality grades that QualityMeter.level picks from loss and latency.
 */
package app.hop.android.voice

/**
 * NONE means nothing arrived for ALIVE_MS, overriding loss.
 */
enum class Quality { GOOD, WEAK, BAD, NONE }
