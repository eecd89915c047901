package routing.mapquest.models;

/**
 * The voice prompts of turn-by-turn guidance: a maneuver's own words and the distance announcements.
 */
public enum Sounds {
	STRAIGHT, TURN, RIGHT, LEFT, IN_50_M, IN_100_M, IN_200_M, IN_500_M, IN_1000_M, IN_1500_M, IN_2000_M, IN_3000_M
}
