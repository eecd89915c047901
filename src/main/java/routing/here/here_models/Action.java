/*
 * Each constant ties one HERE action name to the turn type it maps to, and getManeuverTurnType
 * hands that type out. Gson matches the incoming string to a constant by its exact name. Renaming
 * a constant therefore stops that action from being read, and an action that matches no constant
 * ends up as null. Many actions share one turn type, so the mapping cannot be reversed to recover
 * the HERE action.
 */
package routing.here.here_models;

import routing.ManeuverTurnType;

/**
 * HERE maneuver actions, named as HERE sends them ("continue" is a Java keyword, so it is
 * conti_nue; ActionTypeConverter maps it).
 */
public enum Action {
	/**
	 * Departures and arrivals map to STRAIGHT, and so do conti_nue, nameChange, ferry, enter,
	 * change and leave below. The side carried by arriveLeft and arriveRight is therefore lost.
	 */
	depart(ManeuverTurnType.STRAIGHT),
	departAirport(ManeuverTurnType.STRAIGHT),
	arrive(ManeuverTurnType.STRAIGHT),
	arriveAirport(ManeuverTurnType.STRAIGHT),
	arriveLeft(ManeuverTurnType.STRAIGHT),
	arriveRight(ManeuverTurnType.STRAIGHT),
	/**
	 * Loops count as U-turns on the same side.
	 */
	leftLoop(ManeuverTurnType.LEFT_U_TURN),
	leftUTurn(ManeuverTurnType.LEFT_U_TURN),
	sharpLeftTurn(ManeuverTurnType.SHARP_LEFT),
	leftTurn(ManeuverTurnType.LEFT),
	slightLeftTurn(ManeuverTurnType.SLIGHT_LEFT),
	conti_nue(ManeuverTurnType.STRAIGHT),
	slightRightTurn(ManeuverTurnType.SLIGHT_RIGHT),
	rightTurn(ManeuverTurnType.RIGHT),
	sharpRightTurn(ManeuverTurnType.SHARP_RIGHT),
	rightUTurn(ManeuverTurnType.RIGHT_U_TURN),
	rightLoop(ManeuverTurnType.RIGHT_U_TURN),
	/**
	 * Exits map to the off-ramp types and ramps to the on-ramp types, each keeping its side.
	 */
	leftExit(ManeuverTurnType.LEFT_OFF_RAMP),
	rightExit(ManeuverTurnType.RIGHT_OFF_RAMP),
	leftRamp(ManeuverTurnType.LEFT_ON_RAMP),
	rightRamp(ManeuverTurnType.RIGHT_ON_RAMP),
	leftFork(ManeuverTurnType.LEFT_FORK),
	/**
	 * A middle fork becomes STRAIGHT_FORK.
	 */
	middleFork(ManeuverTurnType.STRAIGHT_FORK),
	rightFork(ManeuverTurnType.RIGHT_FORK),
	leftMerge(ManeuverTurnType.LEFT_MERGE),
	rightMerge(ManeuverTurnType.RIGHT_MERGE),
	nameChange(ManeuverTurnType.STRAIGHT),
	/**
	 * Gives ROUND_ABOUT_RIGHT, the same type as the right-hand roundabout actions.
	 */
	trafficCircle(ManeuverTurnType.ROUND_ABOUT_RIGHT),
	ferry(ManeuverTurnType.STRAIGHT),
	/**
	 * The exit number from 1 to 12 is dropped: every left exit gives ROUND_ABOUT_LEFT and every
	 * right exit gives ROUND_ABOUT_RIGHT. The number survives only in the constant's name.
	 */
	leftRoundaboutExit1(ManeuverTurnType.ROUND_ABOUT_LEFT),
	leftRoundaboutExit2(ManeuverTurnType.ROUND_ABOUT_LEFT),
	leftRoundaboutExit3(ManeuverTurnType.ROUND_ABOUT_LEFT),
	leftRoundaboutExit4(ManeuverTurnType.ROUND_ABOUT_LEFT),
	leftRoundaboutExit5(ManeuverTurnType.ROUND_ABOUT_LEFT),
	leftRoundaboutExit6(ManeuverTurnType.ROUND_ABOUT_LEFT),
	leftRoundaboutExit7(ManeuverTurnType.ROUND_ABOUT_LEFT),
	leftRoundaboutExit8(ManeuverTurnType.ROUND_ABOUT_LEFT),
	leftRoundaboutExit9(ManeuverTurnType.ROUND_ABOUT_LEFT),
	leftRoundaboutExit10(ManeuverTurnType.ROUND_ABOUT_LEFT),
	leftRoundaboutExit11(ManeuverTurnType.ROUND_ABOUT_LEFT),
	leftRoundaboutExit12(ManeuverTurnType.ROUND_ABOUT_LEFT),
	rightRoundaboutExit1(ManeuverTurnType.ROUND_ABOUT_RIGHT),
	rightRoundaboutExit2(ManeuverTurnType.ROUND_ABOUT_RIGHT),
	rightRoundaboutExit3(ManeuverTurnType.ROUND_ABOUT_RIGHT),
	rightRoundaboutExit4(ManeuverTurnType.ROUND_ABOUT_RIGHT),
	rightRoundaboutExit5(ManeuverTurnType.ROUND_ABOUT_RIGHT),
	rightRoundaboutExit6(ManeuverTurnType.ROUND_ABOUT_RIGHT),
	rightRoundaboutExit7(ManeuverTurnType.ROUND_ABOUT_RIGHT),
	rightRoundaboutExit8(ManeuverTurnType.ROUND_ABOUT_RIGHT),
	rightRoundaboutExit9(ManeuverTurnType.ROUND_ABOUT_RIGHT),
	rightRoundaboutExit10(ManeuverTurnType.ROUND_ABOUT_RIGHT),
	rightRoundaboutExit11(ManeuverTurnType.ROUND_ABOUT_RIGHT),
	rightRoundaboutExit12(ManeuverTurnType.ROUND_ABOUT_RIGHT),
	/**
	 * Entering and passing a roundabout give the same type as its exits on the same side.
	 */
	leftRoundaboutEnter(ManeuverTurnType.ROUND_ABOUT_LEFT),
	rightRoundaboutEnter(ManeuverTurnType.ROUND_ABOUT_RIGHT),
	leftRoundaboutPass(ManeuverTurnType.ROUND_ABOUT_LEFT),
	rightRoundaboutPass(ManeuverTurnType.ROUND_ABOUT_RIGHT),
	enter(ManeuverTurnType.STRAIGHT),
	change(ManeuverTurnType.STRAIGHT),
	leave(ManeuverTurnType.STRAIGHT);

	/**
	 * Set once for each constant by the enum constructor and never changed.
	 */
	private final ManeuverTurnType maneuverTurnType;

	Action(ManeuverTurnType maneuverTurnType) {
		this.maneuverTurnType = maneuverTurnType;
	}

	public ManeuverTurnType getManeuverTurnType() {
		return maneuverTurnType;
	}
}
