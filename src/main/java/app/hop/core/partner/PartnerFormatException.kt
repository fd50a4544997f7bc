package app.hop.core.partner

/** Strict decode/validation failures of partner documents. */
public class PartnerFormatException(
    public val problem: PartnerProblem,
    message: String,
) : Exception("$problem: $message")
