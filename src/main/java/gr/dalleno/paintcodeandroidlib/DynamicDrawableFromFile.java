/*
 * Builds a drawable from serialized TrackablePath records. The loaders read bytes from a file or a
 * raw resource and pass them to TrackablePath.decompressAndDeserialize. The constructor turns each
 * track into a UIBezierPath and replays its actions, so SET_FILL and SET_STROKE set that path's
 * colours. Drawing computes the fit ratio in the superclass, then draws all paths, using an
 * overriding Paint if one was set.
 */
package gr.dalleno.paintcodeandroidlib;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONException;

/**
 * A drawable that loads {@link TrackablePath}s from a file.
 */
public class DynamicDrawableFromFile extends DynamicDrawable implements Paintable {
	private Paint paint;
	private TrackablePath[] trackables;

	public static DynamicDrawableFromFile loadFromPath(String path) throws IOException, JSONException {
		File file = new File(path);
		byte[] base64Compressed = FileUtils.readFileToByteArray(file);
		return TrackablePath.decompressAndDeserialize(base64Compressed);
	}

	public static DynamicDrawableFromFile loadFromRaw(android.content.Context context, int resID) throws IOException, JSONException {
		InputStream input = context.getResources().openRawResource(resID);
		byte[] base64Compressed;
		try {
			// The buffer is sized by available(), and readFully throws an exception if fewer bytes
			// than that arrive.
			base64Compressed = new byte[input.available()];
			IOUtils.readFully(input, base64Compressed);
		} finally {
			input.close();
		}
		return TrackablePath.decompressAndDeserialize(base64Compressed);
	}

	public DynamicDrawableFromFile(TrackablePath[] tracks, PointF size) {
		super(size.x, size.y);

		trackables = tracks;

		UIBezierPath[] nuPaths = new UIBezierPath[tracks.length];
		int i = 0;

		for (TrackablePath trackablePath : tracks) {
			final UIBezierPath p = new UIBezierPath(trackablePath);
			p.execute(new TrackablePath.TrackablePathInterface() {
				@Override
				public void handleAction(Action action) {
					Object[] data = action.getData();
					// Every replayed action is read for a colour before its type is checked, so
					// each one needs at least one argument; arguments arrive as Float, and the
					// colour is truncated back to an int.
					int color = ((Float) data[0]).intValue();

					switch (action.getType()) {
						case SET_FILL:
							p.SetFill(new UIColor(color));
							break;
						case SET_STROKE:
							// The second argument is the stroke width.
							p.SetStroke(new UIColor(color), (Float) data[1]);
							break;
						default:
							break;
					}
				}
			});

			nuPaths[i] = p;
			i++;
		}

		setPaths(nuPaths);
	}

	public TrackablePath[] getTrackables() {
		return trackables;
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		// While paint is null, each path keeps its own fill or stroke settings.
		drawAllPaths(canvas, paint);
	}

	@Override
	public void setPaint(Paint paint) {
		this.paint = paint;
	}
}
