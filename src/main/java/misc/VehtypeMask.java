package misc;

/**
 * The "mask" of a nearby taxi: its low byte is the taxi's state, 0 for a free taxi and any other
 * value for one that is taken (booked for a passenger); the bits above it describe the vehicle.
 */
public class VehtypeMask {

    public static final int STATE_BITS = 0xFF;

    /** The state held in the mask: 0 free, otherwise taken. */
    public static Integer parseState(int mask) {
        return mask & STATE_BITS;
    }
}
