/*
 * Maps Google maneuver strings to the app's ManeuverTurnType. Each constant pairs a hyphenated API
 * code with a turn type. valueOfCode looks a code up and falls back to undefined, so unknown
 * strings never throw. Some codes share a type: keep-left and turn-left both give LEFT.
 */
package routing.google.models;

import android.util.Log;

import routing.ManeuverTurnType;

public enum Maneuver {
    merge("merge", ManeuverTurnType.LEFT_MERGE),
    turn_left("turn-left", ManeuverTurnType.LEFT),
    turn_right("turn-right", ManeuverTurnType.RIGHT),
    turn_slight_left("turn-slight-left", ManeuverTurnType.SLIGHT_LEFT),
    turn_slight_right("turn-slight-right", ManeuverTurnType.SLIGHT_RIGHT),
    turn_sharp_left("turn-sharp-left", ManeuverTurnType.SHARP_LEFT),
    turn_sharp_right("turn-sharp-right", ManeuverTurnType.SHARP_RIGHT),
    straight("straight", ManeuverTurnType.STRAIGHT),
    keep_left("keep-left", ManeuverTurnType.LEFT),
    keep_right("keep-right", ManeuverTurnType.RIGHT),
    ramp_right("ramp-right", ManeuverTurnType.RIGHT_OFF_RAMP),
    ramp_left("ramp-left", ManeuverTurnType.LEFT_OFF_RAMP),
    roundabout_right("roundabout-right", ManeuverTurnType.ROUND_ABOUT_RIGHT),
    roundabout_left("roundabout-left", ManeuverTurnType.ROUND_ABOUT_LEFT),
    undefined("undefined", ManeuverTurnType.UNDEFINED);

    private static final String TAG = Maneuver.class.getSimpleName();

    private final String code;
    private final ManeuverTurnType maneuverTurnType;

    Maneuver(String code, ManeuverTurnType maneuverTurnType) {
        this.code = code;
        this.maneuverTurnType = maneuverTurnType;
    }

    public String getCode() {
        return code;
    }

    /**
     * Scans the constants in a linear search; an unmatched code, including null, is logged and
     * mapped to undefined.
     */
    public static Maneuver valueOfCode(String code) {
        for (Maneuver maneuver : Maneuver.values()) {
            if (maneuver.code.equals(code)) {
                return maneuver;
            }
        }
        Log.e(TAG, String.format("Google Maneuver %s undefined", code));
        return Maneuver.undefined;
    }

    public ManeuverTurnType getManeuverTurnType() {
        return maneuverTurnType;
    }
}
