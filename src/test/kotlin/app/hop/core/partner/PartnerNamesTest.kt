package app.hop.core.partner

import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PartnerNamesTest {
    @Test
    fun plainNamesPassAndOfficialLookingOnesAreFlagged() {
        // Letters the fold table holds no entry for, and names with no trust word, give no warning.
        for (name in listOf("Józef", "Bożena", "Tadeusz", "Marek")) assertNull(name, PartnerNames.warning(name, emptyList()))
        // A badge mark, or a trust word that stays in the list, still counts as mimicry.
        assertTrue(PartnerNames.warning("Marek \u2714", emptyList())!!.mimicry)
        assertTrue(PartnerNames.warning("Marek zweryfikowany", emptyList())!!.mimicry)
    }
}
