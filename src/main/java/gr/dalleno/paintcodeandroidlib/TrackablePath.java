/*
 * A Path subclass that can log its own drawing calls. When record is on, each moveTo, lineTo,
 * cubicTo, close, addRect and addRoundRect call is applied to the underlying Path and also
 * appended as an Action. Calls made before setRecord(true) are drawn but not logged. serialize
 * turns an array of recording paths into JSON holding a version, the canvas size as "WxH" and one
 * action list per path, and serializeAndCompress compresses and Base64-encodes that string.
 * deserialize builds new paths that hold only actions, with empty geometry, and execute replays
 * those actions into the Path.
 */
package gr.dalleno.paintcodeandroidlib;

import android.content.pm.PackageManager;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackablePath extends Path
{
	/* action buffer */
	protected boolean record = false;
	/**
	 * Logged calls in the order they were made, only those made while record was true.
	 */
	protected ArrayList<Action> actions = new ArrayList<Action>();
	/* JSON keys */
	private final static String PATHS_KEY = "kPaths";
	private final static String ACTIONS_KEY = "kActions";
	private final static String VERSION_KEY = "kVersion";
	private final static String SIZE_KEY = "kSize";
	private final static int version = 1;

	public TrackablePath()
	{

	}

	/**
	 * Copies the geometry of a plain Path; the action list starts empty.
	 */
	public TrackablePath(Path p)
	{
		super(p);
	}

	/**
	 * The new list holds the same Action objects as tp's; record is not copied, so the copy starts
	 * with recording off.
	 */
	public TrackablePath(TrackablePath tp)
	{
		super(tp);
		actions.addAll(tp.actions);
	}

	/**
	 * Turning recording off keeps the actions already logged; it only stops new calls from being
	 * added.
	 */
	public void setRecord(boolean record)
	{
		this.record = record;
	}

	@Override
	public void addRect(RectF rect, Direction dir)
	{
		// The geometry is applied whether or not recording is on; only the logging depends on
		// record.
		super.addRect(rect, dir);
		if (record)
		{
			actions.add(new Action(PathAction.ADD_RECT, rect.left, rect.top, rect.right, rect.bottom, dir));
		}
	}

	@Override
	public void addRoundRect(RectF rect, float[] radii, Direction dir)
	{
		super.addRoundRect(rect, radii, dir);
		if (record)
		{
			// Only radii[0] and radii[1] are stored, so radii needs at least two entries.
			actions.add(new Action(PathAction.ADD_ROUND_RECT, rect.left, rect.top, rect.right, rect.bottom, radii[0], radii[1], dir));
		}
	}

	@Override
	public void lineTo(float x, float y)
	{
		super.lineTo(x, y);
		if (record)
		{
			actions.add(new Action(PathAction.LINE_TO, x, y));
		}
	}

	@Override
	public void moveTo(float x, float y)
	{
		super.moveTo(x, y);
		if (record)
		{
			actions.add(new Action(PathAction.MOVE_TO, x, y));
		}
	}

	@Override
	public void cubicTo(float x1, float y1, float x2, float y2, float x3, float y3)
	{
		super.cubicTo(x1, y1, x2, y2, x3, y3);
		if (record)
		{
			actions.add(new Action(PathAction.CUBIC_TO, x1, y1, x2, y2, x3, y3));
		}
	}

	@Override
	public void close()
	{
		super.close();
		if (record)
		{
			actions.add(new Action(PathAction.CLOSE));
		}
	}

	/**
	 * Serializes array of trackable paths
	 * @param context
	 * @param paths array to serialize
	 * @param size canvas size
	 * @return serialized string
	 * @throws JSONException thrown when serializing fails
	 */
	public static String serialize(android.content.Context context, TrackablePath[] paths, PointF size) throws PackageManager.NameNotFoundException, JSONException
	{
		JSONObject obj = new JSONObject();
		obj.put(VERSION_KEY, version);
		// Locale.US fixes '.' as the decimal mark, e.g. size (320,480) becomes
		// "320.000000x480.000000", which deserialize splits on "x".
		obj.put(SIZE_KEY, String.format(Locale.US, "%fx%f", size.x, size.y));
		JSONArray arr = new JSONArray();
		int c = 0;
		for (TrackablePath path : paths)
		{
			// Paths not recording are left out of the array, so with three paths and the middle
			// one not recording, the JSON holds two entries.
			if (path.record)
			{
				JSONObject obj2 = new JSONObject();
				/* serialize path */
				JSONArray arr2 = new JSONArray();
				for (Action action : path.actions)
				{
					arr2.put(action.toJSON());
				}
				obj2.put(ACTIONS_KEY, arr2);
				arr.put(obj2);
				c++;
			} else
			{
				// c counts every input path, recorded or not, so the logged number is the path's
				// index in the input array.
				Log.e(TrackablePath.class.getSimpleName(), "Path " + c + " has not record mode enabled");
				c++;
			}
		}
		obj.put(PATHS_KEY, arr);

		return obj.toString();
	}

	public static byte[] serializeAndCompress(android.content.Context context, TrackablePath[] paths, PointF size) throws IOException, PackageManager.NameNotFoundException, JSONException
	{
		String serialized = TrackablePath.serialize(context, paths, size);
		// The JSON text is compressed first and the compressed bytes are Base64-encoded;
		// decompressAndDeserialize undoes these steps in reverse order.
		byte[] data = Base64.encode(CompressionUtils.compress(serialized), Base64.DEFAULT);
		return data;
	}

	/**
	 * Deserializes a serialized set of trackable paths with equivalent information
	 * @param serialized string produced by {@link #serialize}
	 * @return drawable holding the paths and their canvas size
	 * @throws JSONException thrown if deserialization fails
	 */
	public static DynamicDrawableFromFile deserialize(String serialized) throws JSONException
	{
		JSONObject obj = new JSONObject(serialized);
		JSONArray arr = obj.getJSONArray(PATHS_KEY);
		// The size string is expected as "WxH", as written by serialize.
		String[] sizeStr = obj.getString(SIZE_KEY).split("x");
		PointF size = new PointF(Float.valueOf(sizeStr[0]), Float.valueOf(sizeStr[1]));
		int len = arr.length();
		TrackablePath[] paths = new TrackablePath[len];
		for (int i = 0 ; i < len ; i++)
		{
			// The rebuilt path has recording off and no geometry; execute must be called to draw
			// the stored actions into it.
			TrackablePath p = new TrackablePath();
			JSONArray arr2 = arr.getJSONObject(i).getJSONArray(ACTIONS_KEY);
			int len2 = arr2.length();
			for (int k = 0 ; k < len2 ; k++)
			{
				JSONObject obj2 = arr2.getJSONObject(k);
				Action action = Action.fromJSON(obj2);
				p.actions.add(action);
			}
			paths[i] = p;
		}
		DynamicDrawableFromFile drawable = new DynamicDrawableFromFile(paths, size);
		return drawable;
	}

	public static DynamicDrawableFromFile decompressAndDeserialize(byte[] base64Compressed) throws IOException, JSONException
	{
		// Base64 decoding comes before decompression because serializeAndCompress encoded after
		// compressing.
		byte[] compressed = Base64.decode(base64Compressed, Base64.DEFAULT);
		String serialized = CompressionUtils.decompress(compressed);
		return TrackablePath.deserialize(serialized);
	}

	/**
	 * Executes current actions. Extend by overriding and adding own case clauses in switch statement
	 * @param handleInterface interface to send unrecognized actions to
	 */
	public void execute(TrackablePathInterface handleInterface)
	{
		// reset clears the existing geometry so that replaying does not draw everything twice; the
		// action list is left unchanged.
		super.reset();
		for (Action action : actions)
		{
			Object[] data = action.getData();
			switch (action.getType())
			{
				case MOVE_TO:
					// The super calls bypass the overrides above, so replaying never appends to
					// actions, even when record is on.
					super.moveTo((Float) data[0], (Float) data[1]);
					continue;
				case LINE_TO:
					super.lineTo((Float) data[0], (Float) data[1]);
					continue;
				case CUBIC_TO:
					super.cubicTo((Float) data[0], (Float) data[1], (Float) data[2], (Float) data[3], (Float) data[4], (Float) data[5]);
					continue;
				case CLOSE:
					super.close();
					continue;
				default:
					// Action types not handled above, such as ADD_RECT, ADD_ROUND_RECT, SET_FILL
					// and SET_STROKE, go to the handler, so it must be non-null when any of them
					// are present.
					handleInterface.handleAction(action);
					continue;
			}
		}
	}

	/**
	 * Callback that receives each action execute does not replay itself.
	 */
	public interface TrackablePathInterface
	{
		public void handleAction(Action action);
	}
}
