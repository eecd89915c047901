/*
 * Checks the speed-detector feed parser on tab-separated rows of quoted fields joined by CRLF. The
 * tests cover the header, good rows, rows dropped for a bad id, rows kept despite a bad date, and
 * a stream that arrives in two pieces.
 */
package traffic;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class NewYorkTrafficSpeedDetectorsParserTest {

    /**
     * Quotes each field and separates the fields with tabs: row("a", "b") gives "a", a tab, then
     * "b", each in double quotes.
     */
    private static String row(String... fields) {
        return "\"" + String.join("\"\t\"", fields) + "\"";
    }

    @Test
    public void feedRowsAreParsedAndBrokenRowsSkipped() {
        // The four rows are the header, a good row, a row whose id "x" is not a number, and a row
        // with status "-101" and an unparseable date.
        String feed = String.join("\r\n",
                row("Id", "Speed", "TravelTime", "Status", "DataAsOf", "linkId", "linkPoints", "EncodedPolyLine",
                        "EncodedPolyLineLvls", "Owner", "Transcom_id", "Borough", "linkName"),
                row("1", "34.17", "128", "0", "12/17/2026 13:05:21", "4616325", "40.7445,-73.9376 40.7461,-73.9315",
                        "a~ywFfzobM_@wA", "BBB", "NYC_DOT_LIC", "4616325", "Queens", "LIE W LAGUARDIA - 69TH ST"),
                row("x", "12.4", "200", "0", "12/17/2026 13:05:21", "4616326", "40.70,-73.90", "", "", "NYC_DOT_LIC",
                        "4616326", "Queens", "broken id"),
                row("2", "12.4", "200", "-101", "not a date", "4616327", "40.70,-73.90", "", "", "NYC_DOT_LIC",
                        "4616327", "Manhattan", "BQE N ATLANTIC AVE"));

        // the broken id drops its row; a bad date keeps it
        assertEquals(2, NewYorkTrafficSpeedDetectorsParser.parse(new ByteArrayInputStream(feed.getBytes(StandardCharsets.UTF_8))).size());
        // A feed that holds only a header yields no entries, so the first line is never treated as
        // data.
        assertEquals(0, NewYorkTrafficSpeedDetectorsParser.parseString(row("Id", "Speed")).size());
    }

    @Test
    public void aFeedArrivingInPiecesIsReadWhole() {
        byte[] feed = String.join("\r\n", row("Id", "Speed"),
                row("1", "34.17", "128", "0", "12/17/2026 13:05:21", "4616325", "40.7445,-73.9376", "", "", "NYC_DOT_LIC",
                        "4616325", "Queens", "LIE W LAGUARDIA - 69TH ST")).getBytes(StandardCharsets.UTF_8);
        // The first stream ends after 10 bytes, mid-header, so one read does not return the whole
        // feed; parse must keep reading to the end to find the row.
        InputStream network = new SequenceInputStream(new ByteArrayInputStream(feed, 0, 10), new ByteArrayInputStream(feed, 10, feed.length - 10));
        assertEquals(1, NewYorkTrafficSpeedDetectorsParser.parse(network).size());
    }
}
