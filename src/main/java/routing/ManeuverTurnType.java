/*
 * Lists the maneuver kinds a route can contain, each pairing a numeric id with a drawable factory,
 * a sound sequence and a string resource. getManByType matches on the id, and getNumber reports it
 * to the DataContractSerialization id contract, with STRAIGHT as the default. getDrawable has the
 * constant's factory build a new icon on each call, passing it whatever object was last stored
 * with setData. Enum constants are single shared instances, so that data and any setType or
 * setSounds change are seen by every caller of the same constant.
 */
package routing;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.lanleza.miscutils.R;

import datacontractserialization.DataContractSerialization;

import routing.icons.ForkIcon;
import routing.icons.MergeIcon;
import routing.icons.OffRampIcon;
import routing.icons.OnRampIcon;
import routing.icons.RoundAboutIcon;
import routing.icons.SharpTurnIcon;
import routing.icons.SlightTurnIcon;
import routing.icons.StraightForkIcon;
import routing.icons.StraightIcon;
import routing.icons.TurnIcon;
import routing.icons.UTurnIcon;
import routing.mapquest.models.Sounds;

/**
 * Defines all the possible turn types
 */
public enum ManeuverTurnType implements DataContractSerialization.EnumWithIdUtils.EnumWithId {

	STRAIGHT(0,
			new ManeuverTurnTypeCreateDrawable() {
				@Override
				public Drawable onInitDrawable(Object object) {
					return new StraightIcon(false);
				}
			},
			new Sounds[] {Sounds.STRAIGHT},
			R.string.turn_type_continue_straight), 
			/**
			 * In each right and left pair, both constants use the same icon class and differ only
			 * in its boolean: false for the right-hand one, true for the left-hand one.
			 */
			SLIGHT_RIGHT(1,
			new ManeuverTurnTypeCreateDrawable() {
				@Override
				public Drawable onInitDrawable(Object object) {
					return new SlightTurnIcon(false);
				}
			},
			new Sounds[] {Sounds.TURN, Sounds.RIGHT},
			R.string.turn_type_slight_right), 
			RIGHT(2,
			new ManeuverTurnTypeCreateDrawable() {
				@Override
				public Drawable onInitDrawable(Object object) {
					return new TurnIcon(false);
				}
			},
			new Sounds[] {Sounds.TURN, Sounds.RIGHT},
			R.string.turn_type_right), 
			SHARP_RIGHT(3,
			new ManeuverTurnTypeCreateDrawable() {
				@Override
				public Drawable onInitDrawable(Object object) {
					return new SharpTurnIcon(false);
				}
			},
			new Sounds[] {Sounds.TURN, Sounds.RIGHT},
			R.string.turn_type_sharp_right), 
			/**
			 * REVERSE reuses the straight icon with its flag set and has no sounds, so getSounds
			 * returns null for it.
			 */
			REVERSE(4,
			new ManeuverTurnTypeCreateDrawable() {
				@Override
				public Drawable onInitDrawable(Object object) {
					return new StraightIcon(true);
				}
			},
			null,
			R.string.turn_type_reverse), 
			SHARP_LEFT(5,
			new ManeuverTurnTypeCreateDrawable() {
				@Override
				public Drawable onInitDrawable(Object object) {
					return new SharpTurnIcon(true);
				}
			},
			new Sounds[] {Sounds.TURN, Sounds.LEFT},
			R.string.turn_type_sharp_left), 
			LEFT(6,
			new ManeuverTurnTypeCreateDrawable() {
				@Override
				public Drawable onInitDrawable(Object object) {
					return new TurnIcon(true);
				}
			},
			new Sounds[] {Sounds.TURN, Sounds.LEFT},
			R.string.turn_type_left), 
			SLIGHT_LEFT(7,
			new ManeuverTurnTypeCreateDrawable() {
				@Override
				public Drawable onInitDrawable(Object object) {
					return new SlightTurnIcon(true);
				}
			},
			new Sounds[] {Sounds.TURN, Sounds.LEFT},
			R.string.turn_type_slight_left), 
			RIGHT_U_TURN(8,
			new ManeuverTurnTypeCreateDrawable() {
				@Override
				public Drawable onInitDrawable(Object object) {
					return new UTurnIcon(false);
				}
			},
			new Sounds[] {Sounds.TURN, Sounds.RIGHT},
			R.string.turn_type_right_u_turn), 
			LEFT_U_TURN(9,
			new ManeuverTurnTypeCreateDrawable() {
				@Override
				public Drawable onInitDrawable(Object object) {
					return new UTurnIcon(true);
				}
			},
			new Sounds[] {Sounds.TURN, Sounds.LEFT},
			R.string.turn_type_left_u_turn), 
			RIGHT_MERGE(10,
			new ManeuverTurnTypeCreateDrawable() {
				@Override
				public Drawable onInitDrawable(Object object) {
					return new MergeIcon(false);
				}
			},
			new Sounds[] {Sounds.TURN, Sounds.RIGHT},
			R.string.turn_type_right_merge), 
			LEFT_MERGE(11,
			new ManeuverTurnTypeCreateDrawable() {
				@Override
				public Drawable onInitDrawable(Object object) {
					return new MergeIcon(true);
				}
			},
			new Sounds[] {Sounds.TURN, Sounds.LEFT},
			R.string.turn_type_left_merge), 
			/**
			 * The ramp and fork constants, STRAIGHT_FORK and UNDEFINED pass no string id, so the
			 * three-argument constructor gives them R.string.app_name as stringID.
			 */
			RIGHT_ON_RAMP(12,
			new ManeuverTurnTypeCreateDrawable() {
				@Override
				public Drawable onInitDrawable(Object object) {
					return new OnRampIcon(false);
				}
			},
			new Sounds[] {Sounds.TURN, Sounds.RIGHT}), 
			LEFT_ON_RAMP(13,
			new ManeuverTurnTypeCreateDrawable() {
				@Override
				public Drawable onInitDrawable(Object object) {
					return new OnRampIcon(true);
				}
			},
			new Sounds[] {Sounds.TURN, Sounds.LEFT}),
			RIGHT_OFF_RAMP(14,
			new ManeuverTurnTypeCreateDrawable() {
				@Override
				public Drawable onInitDrawable(Object object) {
					return new OffRampIcon(false);
				}
			},
			new Sounds[] {Sounds.TURN, Sounds.RIGHT}), 
			LEFT_OFF_RAMP(15,
			new ManeuverTurnTypeCreateDrawable() {
				@Override
				public Drawable onInitDrawable(Object object) {
					return new OffRampIcon(true);
				}
			},
			new Sounds[] {Sounds.TURN, Sounds.LEFT}), 
			RIGHT_FORK(16,
			new ManeuverTurnTypeCreateDrawable() {
				@Override
				public Drawable onInitDrawable(Object object) {
					return new ForkIcon(false);
				}
			},
			new Sounds[] {Sounds.TURN, Sounds.RIGHT}), 
			LEFT_FORK(17,
			new ManeuverTurnTypeCreateDrawable() {
				@Override
				public Drawable onInitDrawable(Object object) {
					return new ForkIcon(true);
				}
			},
			new Sounds[] {Sounds.TURN, Sounds.LEFT}), 
			/**
			 * STRAIGHT_FORK reuses the right-turn sound pair.
			 */
			STRAIGHT_FORK(18,
			new ManeuverTurnTypeCreateDrawable() {
				@Override
				public Drawable onInitDrawable(Object object) {
					return new StraightForkIcon();
				}
			},
			new Sounds[] {Sounds.TURN, Sounds.RIGHT}), 
			/**
			 * Roundabout icons cast the object stored by setData to Integer; a value of another
			 * type makes the cast fail, and getDrawable then returns null. The two roundabout
			 * constants reuse the plain left and right turn strings.
			 */
			ROUND_ABOUT_LEFT(19,
			new ManeuverTurnTypeCreateDrawable() {
				@Override
				public Drawable onInitDrawable(Object object) {
					return new RoundAboutIcon(true, (Integer)object);
				}
			},
			new Sounds[] {Sounds.TURN, Sounds.LEFT},
			R.string.turn_type_left), 
			ROUND_ABOUT_RIGHT(20,
			new ManeuverTurnTypeCreateDrawable() {
				@Override
				public Drawable onInitDrawable(Object object) {
					return new RoundAboutIcon(false, (Integer)object);
				}
			},
			new Sounds[] {Sounds.TURN, Sounds.RIGHT},
			R.string.turn_type_right),
			/**
			 * UNDEFINED uses an id outside the 0 to 20 range of the others and a solid magenta
			 * fill in place of an icon class.
			 */
			UNDEFINED(9999,
			new ManeuverTurnTypeCreateDrawable() {
				@Override
				public Drawable onInitDrawable(Object object) {
					return new ColorDrawable(Color.MAGENTA);
				}
			},
			new Sounds[] {Sounds.TURN, Sounds.RIGHT});
	
	
	private int type;
	private ManeuverTurnTypeCreateDrawable drawable;
	private Sounds[] sounds;
	private final int stringID;
	/**
	 * Only the roundabout factories read this value; the others ignore it. It stays set until
	 * replaced, so a later getDrawable on the same constant reuses it.
	 */
	private Object data;
	public void setData(Object data) {
		this.data = data;
	}
	public int getStringID() {
		return stringID;
	}
	
	ManeuverTurnType(int type, ManeuverTurnTypeCreateDrawable drawable, Sounds[] sounds, int defaultID)
	{
		this.setType(type);
		this.drawable = drawable;
		this.setSounds(sounds);
		this.stringID = defaultID;
	}
	
	ManeuverTurnType(int type, ManeuverTurnTypeCreateDrawable drawable, Sounds[] sounds) {
		this(type, drawable, sounds, R.string.app_name);
	}
	
	public int getType()
	{
		return type;
	}
	public void setType(int type)
	{
		this.type = type;
	}
	
	/**
	 * Any exception from the factory is printed and swallowed, so callers get null in place of a
	 * throw and must check for it.
	 */
	public Drawable getDrawable()
	{
		Drawable result = null;
		try{
		result = drawable.onInitDrawable(data);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return result;
	}
	public Sounds[] getSounds() {
		return sounds;
	}
	public void setSounds(Sounds[] sounds) {
		this.sounds = sounds;
	}
	
	public interface ManeuverTurnTypeCreateDrawable
	{
		public Drawable onInitDrawable(Object object);
	}
	
	/**
	 * Scans in declaration order and returns the first constant whose type matches, or null when
	 * none does; for example 19 yields ROUND_ABOUT_LEFT and 21 yields null. Because setType can
	 * change a constant's id, two constants could then match, and the earlier one wins.
	 */
	public static ManeuverTurnType getManByType(int type)
	{
		ManeuverTurnType result = null;
		// values() returns a new copy of the array on each call, here twice per iteration.
		for(int i = 0; i < values().length; i++)
		{
			result = values()[i];
			if(type == result.type)
			{
				return result;
			}
		}
		
		return null;
	}

	/**
	 * Returns the numeric id, the same one getManByType matches on.
	 */
	@Override
	public int getNumber() {
		return type;
	}
	/**
	 * STRAIGHT is the fallback value given to the EnumWithId contract.
	 */
	@Override
	public DataContractSerialization.EnumWithIdUtils.EnumWithId defaultValue() {
		return STRAIGHT;
	}
}
