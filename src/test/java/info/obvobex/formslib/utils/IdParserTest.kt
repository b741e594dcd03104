/*
 * Feeds IdParser and the ID types sample readings and checks the fields each one extracts. The
 * samples are multi-line text for the GT and SV identity cards, a fixed-width byte record for
 * CRID, and a pipe-separated driver's licence. Unrecognised, null or too-short input must give
 * null.
 */
package info.obvobex.formslib.utils

import info.obvobex.formslib.models.ids.CRID
import info.obvobex.formslib.models.ids.DriverLicenseGT
import info.obvobex.formslib.models.ids.GTID
import info.obvobex.formslib.models.ids.SVID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class IdParserTest {

    @Test
    fun gtIdIsParsedWithItsLines() {
        val text = "IDGTM12345678901234S<<<\n900131xM300131x\nPEREZ<JUAN"
        val id = IdParser.parseResult(text) as GTID
        // The number read from the first line is 13 digits long, and the answer's display text is
        // that same number.
        assertEquals("1234567891234", id.getId())
        assertEquals("1234567891234", id.responseDisplay)
        // Marital status is the character right after the number on the first line. Gender is the
        // letter after the first six digits of the second line.
        assertEquals('S', id.maritalStatus)
        assertEquals('M', id.gender)
        // The third line is split on '<', last name first.
        assertEquals("PEREZ", id.lastName)
        assertEquals("JUAN", id.firstName)
    }

    @Test
    fun svIdKeepsEveryNamePart() {
        val text = "IDSLV01234567<<89\n900131xF300131x\nLOPEZ<DIAZ<<ANA<MARIA"
        val id = IdParser.parseResult(text) as SVID
        assertEquals("012345678", id.getId())
        assertEquals('F', id.gender)
        // Name parts joined by a single '<' become words separated by spaces, and '<<' splits the
        // last names from the first names. The result is written as "last, first".
        assertEquals("LOPEZ DIAZ, ANA MARIA", id.names)
    }

    @Test
    fun unknownTextGivesNothing() {
        assertNull(IdParser.parseResult("hello"))
        assertNull(IdParser.parseResult(null))
    }

    @Test
    fun crIdReadsItsFixedWidthFields() {
        // The fields are padded to widths of 9, 26, 26 and 30, followed by a one-letter gender and
        // two yyyyMMdd dates. The dates come back in yyyy-MM-dd form.
        val raw = "123456789".padEnd(9) + "MORA".padEnd(26) + "SOTO".padEnd(26) + "LUIS".padEnd(30) +
            "M" + "19900131" + "20300131"
        val id = CRID.parse(raw.toByteArray())!!
        assertEquals(CRID("123456789", "MORA", "SOTO", "LUIS", 'M', "1990-01-31", "2030-01-31"), id)
        // A record shorter than the fixed layout gives null rather than an exception.
        assertNull(CRID.parse("short".toByteArray()))
    }

    @Test
    fun driverLicenseKeepsTheLastElevenCharsOfTheNumber() {
        // The first field has 14 characters, and only its last eleven are kept as the document
        // number.
        val license = DriverLicenseGT.parse("ABC12345678901|C|JUAN|JOSE|PEREZ")!!
        assertEquals("12345678901", license.documentNumber)
        // Two fields are too few for a licence.
        assertNull(DriverLicenseGT.parse("123|C"))
        // matchesGT also accepts GT-shaped text without the trailing '<' filler that the first
        // sample has.
        assertTrue(IdParser.matchesGT("IDGTM12345678901234S\n900131xM300131x\nA<B"))
    }
}
