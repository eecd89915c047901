package misc;

import android.content.Context;

import com.lanleza.miscutils.R;

import java.util.Locale;

public class RegionalSettings {

    public enum DateFormat {
        US (1,"MM%sdd"),
        REST (0,"dd%sMM");


        public final int id;
        private final String _format;

        DateFormat(int id, String format) {
            this.id = id;
            this._format = format;
        }

        @Override
        public String toString() {
            return String.format(_format,"/");
        }

        public String getFormat(String divider){
            return String.format(_format, divider);
        }
    }


    /**
     * Supported Units by the mobile
     */
    public enum UnitSystem{
        IMPERIAL ("mi", "ft", R.string.imperial),
        METRIC ("km", "m", R.string.metric);

        private final String _symbol;
        private final String _symbol2;
        private final int _stringId;

        public String toString(Context c) {
            return c.getString(_stringId);
        }

        UnitSystem(String symbol, String symbol2, int stringid)
        {
            this._symbol = symbol;
            this._symbol2 = symbol2;
            this._stringId = stringid;
        }


        /**
         * Format a distance for display according to the passed @param system
         * @param distance The distance to format
         * @param system What unit system to format in
         * @return The formatted distance as a String
         */
        public static String formatDistance(Context context, float distance, UnitSystem system){
            boolean metric = system.equals(UnitSystem.METRIC);

            return formatDistance(context, distance, metric, true, false);
        }


        /**
         * Format a distance for display according to the passed @param metric
         * @param distanceInMetres The distance to format
         * @param isMetric What unit system to format in
         * @return The formatted distance as a String
         */
        public static String formatDistance(Context context, float distanceInMetres, boolean isMetric, boolean detailed) {
            return formatDistance(context, distanceInMetres, isMetric, detailed, false);
        }


        /**
         * Formats a distance in metric or imperial units.
         *
         * @param context           context
         * @param distanceInMetres  remaining distance in metres
         * @param isMetric          whether should pick up metres or miles
         * @param detailed          whether should show detailed information.
         * @param space             whether to put a space between the number and its unit
         * @return                  The formatted distance
         */
        public static String formatDistance(Context context, float distanceInMetres, boolean isMetric, boolean detailed, boolean space) {
            String result;

            /**
             * Metric system - km - m
             */
            if (isMetric)
                if (!(distanceInMetres < 1000 && detailed)) {
                    float km = distanceInMetres / 1000f;
                    String kms = context.getString(R.string.small_kilometers);

                    final String format = detailed ? "%.2f%s%s" : "%.0f%s%s";
                    result = String.format(format,km, (space)?" ":"", kms);
                } else {
                    String m = context.getString(R.string.small_meters);
                    result = String.format("%.0f%s%s",distanceInMetres, (space)?" ":"", m);
                }
                // Imperial system - mi - yd - ft
            else {

            /* Self describing variables */
                String mi      = context.getString(R.string.small_miles);
                String yd      = context.getString(R.string.small_yards);
                String ft      = context.getString(R.string.small_feet);

                float mls = distanceInMetres * 0.000621371f;

                if (!detailed)
                    result = String.format("%.0f%s%s",mls, (space)?" ":"", mi);
                else {
                    String[] vals = {mi, yd, ft};
                    int[] res = new int[3];
                    int[] factors = {1760, 3, 1};
                    String text = String.format(Locale.US,"%f", mls);
                    StringBuilder stringBuilder = new StringBuilder();

                    for(int i = 0; i < res.length; i++)
                    {
                        // split through the dot
                        String[] comps = text.split("\\.");
                        int intPart = Integer.valueOf(comps[0]);
                        // extract the decimal portion
                        float rest = Float.valueOf(String.format("0.%s", comps[1]));
                        // calculate the float result for the next level
                        text = String.format(Locale.US,"%f",factors[i] * rest);
                        res[i] = intPart;
                        String s = "";
                        if(i > 0 && res[i-1] > 0) {
                            s = " ";
                            stringBuilder.append(s);
                        }

                        if(res[i] > 0)
                            stringBuilder.append(intPart+vals[i]);
                    }

                    result = stringBuilder.toString();
                }
            }

            return result;
        }

        /**
         * Convert metres into miles
         *
         * @param metres The distance in metres
         * @param isMetric Whether to convert the distance or not
         * @return Leaves the distance unchanged if currently on the metric system, converts it to miles if currently on imperial
         */
        public static float metresToMiles(float metres, boolean isMetric){
            float ret = metres;

            if (!isMetric)
                ret = metres / 1609.344f;

            return ret;
        }
    }
}
