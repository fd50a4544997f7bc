package app.hop.core.partner

/**
 * The outcome of checking a partner certificate.  [valid] is true exactly
 * when there is no [problem].
 */
sealed interface CertCheck {
    val cert: PartnerCert?
    val problem: PartnerProblem?
    val valid: Boolean get() = problem == null

    data class Valid(override val cert: PartnerCert) : CertCheck {
        /**
         * Valid always has a cert and no problem. Invalid always has a problem and may have a null
         * cert.
         */
        override val problem: PartnerProblem? get() = null
    }

    data class Invalid(
        override val problem: PartnerProblem,
        override val cert: PartnerCert? = null,
    ) : CertCheck
}
