package app.hop.android

/** A phone contact: name (for display) + number (for delivery). */
data class SmsContact(val name: String, val number: String)
