/*
 * Maps the service's XML route reply onto plain classes for the Simple XML Persister. It also
 * turns the reply's ISO 8601 duration strings into hour, minute and second parts, total seconds
 * and an hh:mm:ss label. The nested classes mirror the element tree from the XLS root down to
 * single positions. OpenRouteService validates and reads a reply into XLS, then walks Response,
 * DetermineRouteResponse, RouteSummary and RouteInstructionsList. Positions, distances and
 * durations stay as strings until a getter or caller converts them.
 */
package routing.open_route_service;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

public class Schema {

    /**
     * Calculate total time in seconds from array containing h:m:s components
     *
     * @param totalTimeComponents array containing h:m:s components
     * @return total time in seconds
     */
    public static int timeToSeconds(int[] totalTimeComponents) {
        // Needs at least three entries in hour, minute, second order, as splitTime returns; for
        // example, {0,5,10} gives 310.
        int totalSeconds = totalTimeComponents[0] * 60 * 60
                + totalTimeComponents[1] * 60
                + totalTimeComponents[2];

        return totalSeconds;
    }

    /**
     * Parses durations of the form PT[nH][nM]nS by splitting on each unit letter in turn. For
     * PT12M5S: splitting on PT gives an empty string and 12M5S; there is no H, so hours stays 0;
     * splitting on M gives 12 and 5S, so mins is 12; splitting on S leaves 5. Every number must be
     * a whole integer, or Integer.valueOf throws.
     */
    public static int[] splitTime(String totalTime) {
        // comps[0] is the empty text before PT, so the rest of the duration is at index 1.
        String[] comps = totalTime.split("PT");
        String[] c2 = comps[1].split("H");
        String ms;
        int hours = 0;
        // A single part means the letter was absent, so that unit stays 0 and the whole text is
        // passed on to the next split.
        if (c2.length > 1) {
            ms = c2[1];
            hours = Integer.valueOf(c2[0]);
        } else {
            ms = c2[0];
        }

        String[] c3 = ms.split("M");
        String s;
        int mins = 0;
        // Same rule as for hours, applied to minutes.
        if (c3.length > 1) {
            s = c3[1];
            mins = Integer.valueOf(c3[0]);
        } else {
            s = c3[0];
        }

        String[] c4 = s.split("S");
        // Only the digits before S are used.
        int seconds = Integer.valueOf(c4[0]);

        return new int[]{hours, mins, seconds};
    }

    public static String formattedTime(int[] timeCompos) {
        // Each part is padded to two digits, so {1,2,3} gives 01:02:03; values of 100 or more
        // simply print wider.
        return String.format("%02d:%02d:%02d", timeCompos[0], timeCompos[1], timeCompos[2]);
    }

    /**
     * Every attribute and child of the root is optional, so a reply without Response still
     * validates and parses, leaving Response null.
     */
    @Root(name = "XLS")
    public static class XLS {
        @Attribute(name = "gml", required = false)
        public String Gml;

        @Element(name = "Response", required = false)
        public Response Response;

        @Element(name = "ResponseHeader", required = false)
        public ResponseHeader ResponseHeader;

        @Attribute(name = "schemaLocation", required = false)
        public String SchemaLocation;

        @Attribute(name = "version", required = false)
        public String Version;

        @Attribute(name = "xls", required = false)
        public String Xls;

        @Attribute(name = "xsi", required = false)
        public String Xsi;
    }

    @Root(name = "Response")
    public static class Response {
        @Element(name = "DetermineRouteResponse")
        public DetermineRouteResponse DetermineRouteResponse;

        @Attribute(name = "numberOfResponses")
        public String NumberOfResponses;

        @Attribute(name = "requestID")
        public String RequestID;

        @Attribute(name = "type")
        public String Type;

        @Attribute(name = "version")
        public String Version;
    }

    @Root(name = "DetermineRouteResponse")
    public static class DetermineRouteResponse {

        @Element(name = "RouteGeometry", required = false)
        public RouteGeometry RouteGeometry;

        @Element(name = "RouteInstructionsList", required = false)
        public RouteInstructionsList RouteInstructionsList;

        @Element(name = "RouteSummary", required = false)
        public RouteSummary RouteSummary;

        @Attribute(name = "type")
        public String Type;
    }

    @Root(name = "RouteInstructionsList")
    public static class RouteInstructionsList {
        @Attribute(name = "lang")
        public String Lang;

        /**
         * inline means the RouteInstruction elements sit directly under RouteInstructionsList,
         * with no wrapping list element.
         */
        @ElementList(name = "RouteInstruction", inline = true)
        public List<RouteInstruction> RouteInstruction;
    }

    @Root(name = "RouteInstruction")
    public static class RouteInstruction {
        @Attribute(name = "description", required = false)
        public String Description;

        /**
         * Text that convertToBaseRouteResponse passes through Integer.valueOf and then looks up in
         * OpenRouteService.InstructionCode.
         */
        @Element(name = "DirectionCode", required = false)
        public String DirectionCode;

        @Element(name = "Distance", required = false)
        public Distance Distance;

        /**
         * The duration attribute holds an ISO 8601 string for Schema.splitTime, whereas the route
         * total comes from the TotalTime element.
         */
        @Attribute(name = "duration", required = false)
        public String Duration;

        @Element(name = "Instruction", required = false)
        public String Instruction;

        @Element(name = "Message", required = false)
        public String Message;

        @Element(name = "RouteInstructionGeometry", required = false)
        public RouteInstructionGeometry RouteInstructionGeometry;
    }

    @Root(name = "RouteInstructionGeometry")
    public static class RouteInstructionGeometry {
        @Element(name = "LineString")
        public LineString LineString;
    }

    @Root(name = "Distance")
    public static class Distance {
        @Attribute(name = "uom")
        public String Uom;

        /**
         * Kept as text; convertToBaseRouteResponse parses it with Float.valueOf, and uom names its
         * unit.
         */
        @Attribute(name = "value")
        public String Value;
    }

    @Root(name = "RouteGeometry")
    public static class RouteGeometry {
        @Element(name = "LineString")
        public LineString LineString;
    }

    @Root(name = "LineString")
    public static class LineString {
        /**
         * inline, so each pos element of the line appears directly under LineString, in route
         * order.
         */
        @ElementList(name = "pos", inline = true)
        public List<Pos> Pos;

        @Attribute(name = "srsName")
        public String SrsName;
    }

    @Root(name = "RouteSummary")
    public static class RouteSummary {
        @Element(name = "BoundingBox")
        public BoundingBox BoundingBox;

        @Element(name = "TotalDistance")
        public TotalDistance TotalDistance;

        /**
         * ISO 8601 duration text such as PT1H2M3S, read by splitTime.
         */
        @Element(name = "TotalTime")
        public String TotalTime;
    }

    @Root(name = "pos")
    public static class Pos {
        /**
         * Holds longitude, then latitude, separated by one space; for example, 8.68 49.41 gives
         * longitude 8.68 and latitude 49.41. Each getter splits the text again on every call.
         */
        @Text
        public String pos;

        public double getLatitude() {
            return Double.valueOf(pos.split(" ")[1]);
        }

        public double getLongitude() {
            return Double.valueOf(pos.split(" ")[0]);
        }
    }

    @Root(name = "BoundingBox")
    public static class BoundingBox {
        /**
         * Positions of the summary box, which convertToBaseRouteResponse hands to
         * calculateBoundingBoxGeoPoint.
         */
        @ElementList(name = "pos", inline = true)
        public List<Pos> Pos;

        @Attribute(name = "srsName")
        public String SrsName;
    }

    @Root(name = "TotalDistance")
    public static class TotalDistance {
        @Attribute(name = "uom")
        public String Uom;

        @Attribute(name = "value")
        public String Value;
    }

    @Root(name = "ResponseHeader")
    public static class ResponseHeader {
        @Attribute(name = "type", required = false)
        public String Type;

        @Attribute(name = "sessionID", required = false)
        public String sessionID;
    }
}
