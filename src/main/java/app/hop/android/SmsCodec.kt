package app.hop.android

object SmsCodec {
    // One contact per line, name and number separated by a tab.
    fun encode(list: List<SmsContact>): String =
        list.joinToString("\n") {
            // Tabs and newlines become spaces, so "A\tB"/"1" encodes as "A B\t1", which is one
            // line.
            it.name.replace('\t', ' ').replace('\n', ' ') + "\t" +
                it.number.replace('\t', ' ').replace('\n', ' ')
        }

    /**
     * Null or empty text gives an empty list. Lines without a tab are dropped.
     */
    fun decode(text: String?): List<SmsContact> =
        (text ?: "").lines().filter { it.contains('\t') }.map {
            val name = it.substringBefore('\t')
            // Only the first tab splits a line. Any later tabs stay in the number.
            val number = it.substringAfter('\t')
            SmsContact(name, number)
        }
}
