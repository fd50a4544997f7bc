/*
 * A check outcome: the accepted request, or the problem that rejected it.
 */
package app.hop.core.partner

sealed interface DeviceCheck<out T> {
    data class Ok<T>(val request: T) : DeviceCheck<T>

    data class Invalid(val problem: PartnerProblem) : DeviceCheck<Nothing>
}
