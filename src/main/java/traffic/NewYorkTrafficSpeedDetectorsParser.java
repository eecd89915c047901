/*
 * Turns a tab-separated, quoted New York traffic-speed dump into TrafficData records. parse reads
 * the whole stream, decodes it as UTF-8, passes it to parseString and closes the stream; if
 * reading fails it returns an empty list. parseString splits records on a closing quote, CRLF and
 * opening quote, skips the header, strips the quotes and fills the fields by column position. A
 * row that throws while it is being filled is dropped. A bad date only leaves DataAsOf null, and a
 * bad point only leaves that array slot null.
 */
package traffic;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.io.IOUtils;

public class NewYorkTrafficSpeedDetectorsParser {

//    Column headers (tab separated, quoted)
//    Id
//    Speed
//    TravelTime
//    Status
//    DataAsOf
//    linkId
//    linkPoints
//    EncodedPolyLine
//    EncodedPolyLineLvls
//    Owner
//    Transcom_id
//    Borough
//    linkName

    public static class TrafficData {

        /**
         * The fields are private and are set only by parseString, which as the enclosing class can
         * reach them directly.
         */
        private int Id;
        private float Speed;
        private int TravelTime;
        private int Status;
        private Date DataAsOf;
        private int linkId;
        private LatLng[] linkPoints;
        private String EncodedPolyline;
        private String EncodedPolylineLvls;
        private String Owner;
        private int Transcom_id;
        private String Borough;
        private String linkName;
    }



    /**
     * A single static formatter shared by every call. The kk pattern reads hours on the 1 to 24
     * scale.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy kk:mm:ss");

    static public ArrayList<TrafficData> parse(InputStream inputStream) {

        ArrayList<TrafficData> trafficDatas = new ArrayList<>();
        try {

            // The whole stream is loaded into memory before any parsing starts.
            byte[] bytes = IOUtils.toByteArray(inputStream);

            String result = new String(bytes, "UTF-8");

            // Only replaces the empty list when reading and decoding succeed. After an IOException
            // the empty list is returned.
            trafficDatas = parseString(result);

        } catch (IOException e) {
            e.printStackTrace();

        } finally {

            // The stream is closed in every case. A failure to close is only printed and does not
            // change the result.
            if (inputStream != null) {
                try {

                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return trafficDatas;
    }

    static public ArrayList<TrafficData> parseString(String input) {

        // The zone is set on every call, so each timestamp is read as New York local time whatever
        // the device's zone is.
        dateFormat.setTimeZone(TimeZone.getTimeZone("America/New_York"));

        ArrayList<TrafficData> trafficDatas = new ArrayList<>();
        // The split consumes the quotes around each line break. The first record keeps its leading
        // quote and the last its trailing one, and the quote-stripping below removes both.
        String[] dats = input.split("\"\r\n\"");

        // The first line holds the column headers
        for (int cndx = 1; cndx < dats.length; cndx++) {

            String cdat = dats[cndx];
            // Columns follow the header order listed above: index 0 is Id and index 12 is
            // linkName.
            String[] comps = cdat.split("\t");

            try {
                for (int indx = 0; indx < comps.length; indx++) {

                    // Removes every double quote in the cell, including any inside a value.
                    comps[indx] = comps[indx].replaceAll("\"", "");
                }

                TrafficData trafficData = new TrafficData();
                // Non-numeric text throws NumberFormatException, and the outer catch then drops
                // the whole row.
                trafficData.Id = Integer.valueOf(comps[0]);
                trafficData.Speed = Float.valueOf(comps[1]);
                trafficData.TravelTime = Integer.valueOf(comps[2]);
                trafficData.Status = Integer.valueOf(comps[3]);

                try {

                    // An unparseable date leaves DataAsOf null but keeps the row.
                    trafficData.DataAsOf = dateFormat.parse(comps[4]);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                trafficData.linkId = Integer.valueOf(comps[5]);
                // Points are separated by spaces and each is "lat,lon", so "40.7,-73.9
                // 40.8,-73.95" gives two LatLng values.
                String[] lps = comps[6].split(" ");
                trafficData.linkPoints = new LatLng[lps.length];

                for (int indx = 0; indx < lps.length; indx++) {

                    String[] latlon = lps[indx].split(",");

                    try {
                        // A malformed pair is skipped, which leaves a null in that slot. The array
                        // length still matches the number of space-separated parts.
                        trafficData.linkPoints[indx] = new LatLng(Double.valueOf(latlon[0]), Double.valueOf(latlon[1]));
                    }
                    catch (Exception ex) {}
                }

                // A row with fewer than 13 columns throws ArrayIndexOutOfBoundsException somewhere
                // from here on, and the row is dropped.
                trafficData.EncodedPolyline = comps[7];
                trafficData.EncodedPolylineLvls = comps[8];
                trafficData.Owner = comps[9];
                trafficData.Transcom_id = Integer.valueOf(comps[10]);
                trafficData.Borough = comps[11];
                trafficData.linkName = comps[12];

                // Only rows that were filled without an uncaught exception are added.
                trafficDatas.add(trafficData);

            } catch (Exception ex) {

                ex.printStackTrace();
            }

        }

        return trafficDatas;

    }
}
