/*
 * Produces map tiles by rendering them locally from a loaded Mapsforge map, when the
 * DownloadThread base calls downloadFile. renderTiles turns the requested zoom/x/y into a bounding
 * box and widens it until the box's tile set contains that tile. It then renders every tile in the
 * set through the tile renderer layer's internal job factory and renderer, and it saves each
 * compressed bitmap. It also writes each tile's text labels to a separate file as pipe-separated
 * records. The listener receives the bytes of the requested tile only. showPreview builds a dialog
 * that renders one fixed tile on a thread of this class and lists the render theme's rules beside
 * the image.
 */
package map;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import map.mapsforge.LabelsExtractorLayer;

import misc.MiscUtils;

import org.json.JSONException;
import org.mapsforge.core.mapelements.MapElementContainer;
import org.mapsforge.core.mapelements.WayTextContainer;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Dimension;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.model.Tile;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidPointTextContainer;
import org.mapsforge.map.android.graphics.AndroidTileBitmap;
import org.mapsforge.map.layer.renderer.DatabaseRenderer;
import org.mapsforge.map.layer.renderer.RendererJob;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.model.Model;
import org.mapsforge.map.rendertheme.renderinstruction.Area;
import org.mapsforge.map.rendertheme.renderinstruction.Caption;
import org.mapsforge.map.rendertheme.renderinstruction.Circle;
import org.mapsforge.map.rendertheme.renderinstruction.Line;
import org.mapsforge.map.rendertheme.renderinstruction.RenderInstruction;
import org.mapsforge.map.util.LayerUtil;
import org.mapsforge.map.util.MapPositionUtil;

public class MapsforgeDownloadThread extends DownloadThread {
	public static final String TAG = MapsforgeDownloadThread.class.getSimpleName();
	private final MapTile tile;
	/**
	 * Set through setListener before the thread runs; downloadFile passes it to renderTiles.
	 */
	private MapsforgeDownloadThreadListener listener;
	/**
	 * Taken from the preferences and initialised in the constructor; showPreview also reads its
	 * rules.
	 */
	private final MapsforgeProvider mapsforgeProvider;
	private final Boolean lock = false;
	private boolean isTransparent = true;

	public MapsforgeDownloadThread(Context context, MapTile tile, Preferences preferences, boolean bypassThreadNoCheck) {
		super(context, preferences, tile, bypassThreadNoCheck);
		this.tile = tile;
		this.mapsforgeProvider = preferences.getMapsforgeProvider();
		// init runs on every construction, before any rendering by this instance.
		mapsforgeProvider.init();
	}

	/**
	 * Receives the encoded bytes of the requested tile. It is called from whatever thread runs
	 * renderTiles, which is why showPreview posts its UI work to the view.
	 */
	public interface MapsforgeDownloadThreadListener {
		public void onDownloadCompleted(byte[] byteArray);
	}

	public void setListener(MapsforgeDownloadThreadListener listener) {
		this.listener = listener;
	}

	private static void print(String string) {
		Log.d(MapsforgeDownloadThread.TAG, string);
	}

	/**
	 * Renders with saveToDisk on, so the requested tile is stored and handed to the listener.
	 * Because debug does nothing, an exception only leaves resultOK as it was.
	 */
	@Override
	protected void downloadFile(String fileUrl) {
		try {
			this.resultOK = renderTiles(this.preferences.get(), fileUrl, true, this.tile.getZoom(),
					this.tile.getY(), this.tile.getX(), this.tile.getType(), listener);
		} catch (Exception e) {
			debug("Wrong", e);
		}
	}

	/**
	 * fileUrl must match tileCode's "zoom/x/y" form, or the search below keeps widening the box.
	 * Returns false when no map is loaded. Otherwise it returns the result of the requested
	 * tile. Every tile in the box is rendered, not only the requested one.
	 */
	public static boolean renderTiles(Preferences preferences, String fileUrl, boolean saveToDisk,
			int zoom, int y, int x, int type, MapsforgeDownloadThreadListener listener) {
		boolean resultOK = false;
		MapsforgeProvider mapsforgeProvider = preferences.getMapsforgeProvider();
		if (!mapsforgeProvider.isMapLoaded()) {
			android.util.Log.d(TAG, " downloadFile: Map not loaded");
		} else {
			final byte zoomLevel = (byte) zoom;
			double lat = MapUtils.getLatitudeFromTile(zoomLevel, y);
			double lng = MapUtils.getLongitudeFromTile(zoomLevel, x);
			Model model = mapsforgeProvider.getModel();
			// MapPositionUtil sizes the box to the canvas dimension around this position, so the
			// first pass may already cover several tiles.
			MapPosition mapPosition = new MapPosition(new LatLong(lat, lng), zoomLevel);
			final Dimension canvasDimension = mapsforgeProvider.getCanvas().getDimension();
			int tileSize = model.displayModel.getTileSize();
			BoundingBox boundingBox = MapPositionUtil.getBoundingBox(mapPosition, canvasDimension, tileSize);

			Set<Tile> tiles;
			// Once set, this flag stays true. The check at the next if keeps later non-matching
			// tiles in the same pass from resetting it.
			boolean theCorrectDownloaded = false;
			int repeats = 0;
			try {
				// Grow the bounding box until its tiles include the requested one
				do {
					// The whole tile set is recomputed on each pass, so every widening adds tiles
					// that are rendered later.
					tiles = LayerUtil.getTiles(boundingBox, zoomLevel, model.displayModel.getTileSize());
					for (Tile tile : tiles) {
						String txt = tileCode(tile.zoomLevel, tile.tileX, tile.tileY);
						if (!theCorrectDownloaded) {
							theCorrectDownloaded = txt.equalsIgnoreCase(fileUrl);
						}
					}
					if (!theCorrectDownloaded) {
						// Each pass widens the box by 100 metres. repeats counts the passes but
						// does not end the loop.
						boundingBox = boundingBox.extendMeters(100);
						repeats++;
					}
				} while (!theCorrectDownloaded);

				// Only the requested tile decides resultOK and is passed to the listener, since a
				// Set gives no defined order.
				for (Tile tile : tiles) {
					String txt = tileCode(tile.zoomLevel, tile.tileX, tile.tileY);
					// A failure in one tile is logged and the loop moves on to the others. If the
					// requested tile throws, resultOK stays false.
					try {
						boolean isRequested = txt.equalsIgnoreCase(fileUrl);
						boolean tileOK = renderTile(preferences, tile, type, saveToDisk, isRequested ? listener : null);
						if (isRequested) {
							resultOK = tileOK;
						}
						// Labels are extracted for every tile after its render, even when that
						// render returned false. They are skipped only when renderTile throws.
						extractLabels(preferences, tile, saveToDisk, mapPosition, tileSize);

					} catch (Exception e) {
						e.printStackTrace();
						print(txt + " " + MiscUtils.printStackTrace(e.getStackTrace()));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				print(MiscUtils.printStackTrace(e.getStackTrace()));
			}

		}

		return resultOK;
	}

	/**
	 * Writes one tile's labels as records of the form
	 * {1|type|text|startLat|startLng|endLat|endLng|priority|}, joined with no separator.
	 * Coordinates are degrees times 1E6, truncated to int. Way text is type 1 and carries its
	 * start and end points. Point text is type 2 and carries its single point twice. When
	 * saveToDisk is false the labels are still fetched but nothing is written.
	 */
	private static void extractLabels(Preferences preferences, Tile tile, boolean saveToDisk,
			MapPosition mapPosition, int tileSize) throws JSONException, UnsupportedEncodingException {
		MapsforgeProvider mapsforgeProvider = preferences.getMapsforgeProvider();
		LabelsExtractorLayer labelLayer = mapsforgeProvider.getLabelLayer();
		HashSet<Tile> tiles = new HashSet<Tile>();
		tiles.add(tile);
		List<MapElementContainer> labels = labelLayer.getLabels(tiles);
		if (saveToDisk) {
			StringBuilder stringBuilder = new StringBuilder();
			for (MapElementContainer mapElementContainer : labels) {
				// recordStart lets a failed record be cut back off the builder, so a partial
				// record never reaches the file.
				int recordStart = stringBuilder.length();
				stringBuilder.append("{");
				stringBuilder.append(1);// version
				stringBuilder.append("|");
				if (WayTextContainer.class.isAssignableFrom(mapElementContainer.getClass())) {
					try {
						WayTextContainer wayTextContainer = (WayTextContainer) mapElementContainer;
						stringBuilder.append(1);// type
						stringBuilder.append("|");

						// A pipe in the label text is replaced by a backslash and three pluses, so
						// the text cannot split a field.
						stringBuilder.append(((String) MapsforgeProvider.hidden(wayTextContainer, "text")).replace("|", "\\+++"));
						stringBuilder.append("|");
						// The map size in pixels at this zoom turns the container's absolute pixel
						// coordinates back into degrees.
						long mapSize = MercatorProjection.getMapSize(mapPosition.zoomLevel, tileSize);
						double startLat = MercatorProjection.pixelYToLatitude(wayTextContainer.getPoint().y,
								mapSize);
						// The int cast truncates toward zero, so 40.6395629 degrees is written as
						// 40639562.
						stringBuilder.append(((int) (startLat * 1E6)));
						stringBuilder.append("|");
						double startLng = MercatorProjection.pixelXToLongitude(wayTextContainer.getPoint().x,
								mapSize);
						stringBuilder.append(((int) (startLng * 1E6)));
						stringBuilder.append("|");
						// The end point is read from a non-public field of the container through
						// MapsforgeProvider.hidden.
						double endLat = MercatorProjection.pixelYToLatitude(((Point) MapsforgeProvider.hidden(wayTextContainer, "end")).y,
								mapSize);
						stringBuilder.append(((int) (endLat * 1E6)));
						stringBuilder.append("|");
						double endLng = MercatorProjection.pixelXToLongitude(((Point) MapsforgeProvider.hidden(wayTextContainer, "end")).x,
								mapSize);
						stringBuilder.append(((int) (endLng * 1E6)));
						stringBuilder.append("|");
					} catch (Exception e) {
						debug("error adding " + mapElementContainer.toString() + " ", e);
						stringBuilder.setLength(recordStart);
						continue;
					}

				} else if (AndroidPointTextContainer.class.isAssignableFrom(mapElementContainer.getClass())) {
					try {
						AndroidPointTextContainer wayTextContainer = (AndroidPointTextContainer) mapElementContainer;
						stringBuilder.append(2);// type
						stringBuilder.append("|");

						stringBuilder.append(wayTextContainer.text.replace("|", "\\+++"));
						stringBuilder.append("|");
						long mapSize = MercatorProjection.getMapSize(mapPosition.zoomLevel, tileSize);
						double startLat = MercatorProjection.pixelYToLatitude(wayTextContainer.getPoint().y,
								mapSize);
						stringBuilder.append(((int) (startLat * 1E6)));
						stringBuilder.append("|");
						double startLng = MercatorProjection.pixelXToLongitude(wayTextContainer.getPoint().x,
								mapSize);
						stringBuilder.append(((int) (startLng * 1E6)));
						stringBuilder.append("|");
						// A point label has no end, so its point is written again and the field
						// count matches way labels.
						double endLat = MercatorProjection.pixelYToLatitude(wayTextContainer.getPoint().y,
								mapSize);
						stringBuilder.append(((int) (endLat * 1E6)));
						stringBuilder.append("|");
						double endLng = MercatorProjection.pixelXToLongitude(wayTextContainer.getPoint().x,
								mapSize);
						stringBuilder.append(((int) (endLng * 1E6)));
						stringBuilder.append("|");
					} catch (Exception e) {
						debug("error adding " + mapElementContainer.toString() + " ", e);
						stringBuilder.setLength(recordStart);
						continue;
					}
				} else {
					// Other container classes are logged but still kept, as a record holding only
					// the version and priority: {1|priority|}.
					Log.e(TAG,
							mapElementContainer.toString() + " "
					+ String.valueOf(mapElementContainer.getClass()));
				}
				// The priority is appended for every element kept, including classes not recognised
				// above.
				stringBuilder.append(mapElementContainer.getPriority());
				stringBuilder.append("|");
				stringBuilder.append("}");
			}
			String text = stringBuilder.toString();
			// The file is saved under the map name with the labels type and the tile's zoom, x and
			// y. An empty label list still saves an empty file.
			byte[] byteArray = text.getBytes("UTF-8");
			Storage.getInstance().saveFileToDisc(preferences.getMapName(), byteArray,
					Preferences.DYNAMIC_OSM_MAP_LABELS_TYPE, (int) tile.zoomLevel, tile.tileX, tile.tileY, 0);
		}

	}

	/**
	 * The body is empty, so every message and exception routed here is discarded.
	 */
	private static void debug(String string, Exception e) {
	}

	/**
	 * Builds the code that fileUrl is compared against; zoom 15, x 18858, y 12530 gives
	 * 15/18858/12530.
	 */
	protected static String tileCode(int zoomLevel, int tileX, int tileY) {
		return String.format("%d/%d/%d", zoomLevel, tileX, tileY);
	}

	/**
	 * Renders one tile synchronously by calling the layer's own createJob and its databaseRenderer
	 * directly. It returns true when a bitmap was produced and, if saveToDisk is set, the bitmap
	 * was compressed and saved without an IOException.
	 */
	private static boolean renderTile(Preferences preferences, Tile tile, int type, boolean saveToDisk,
			MapsforgeDownloadThreadListener listener) throws Exception {
		boolean resultOK;
		MapsforgeProvider mapsforgeProvider = preferences.getMapsforgeProvider();
		TileRendererLayer tileRendererLayer = mapsforgeProvider.getTileRendererLayer();
		resultOK = false;
		// The layer keeps its job factory and renderer to itself in the served mapsforge.
		RendererJob job = (RendererJob) MapsforgeProvider.hidden(tileRendererLayer, "createJob", tile);
		DatabaseRenderer databaseRenderer = (DatabaseRenderer) MapsforgeProvider.hidden(tileRendererLayer, "databaseRenderer");
		AndroidTileBitmap executeJob = (AndroidTileBitmap) databaseRenderer.executeJob(job);
		// A null bitmap means nothing was rendered, and the method returns false.
		if (executeJob != null) {
			if (!job.labelsOnly) {
				// Only for a full render, not a labels-only job, the tile is taken off the
				// renderer's in-progress list.
				MapsforgeProvider.hidden(databaseRenderer, "removeTileInProgress", job.tile);
			}
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			try {
				if (saveToDisk) {
					// Compression happens only when saving. With saveToDisk false the bitmap is
					// rendered but neither encoded nor passed to the listener.
					executeJob.compress(stream);
					byte[] byteArray = stream.toByteArray();
					Storage.getInstance().saveFileToDisc(preferences.getMapName(), byteArray, type,
							(int) tile.zoomLevel, tile.tileX, tile.tileY, 0);
					if (listener != null) {
						// The listener gets the same bytes that were just saved, and only after
						// the save.
						listener.onDownloadCompleted(byteArray);
					}
					resultOK = true;
				} else {
					resultOK = true;
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (stream != null) {
					stream.close();
				}
			}
			// The bitmap's and the render theme's reference counts are dropped after the stream is
			// closed.
			executeJob.decrementRefCount();
			job.renderThemeFuture.decrementRefCount();
		}
		return resultOK;
	}

	/**
	 * Shows a dialog with a rendered tile on the left and the render theme's rules on the right.
	 * The tile is fixed at zoom 15, at longitude 22.943534 and latitude 40.639562.
	 */
	private void showPreview(Context context, Preferences preferences) {
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setCancelable(true);

		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		final ImageView imageView = new ImageView(context);
		int zoom = 15;
		MapTile mapTile = new MapTile(context, preferences, zoom, (int) MapUtils.getTileNumberX(
				zoom, 22.943534), (int) MapUtils.getTileNumberY(zoom, 40.639562), true, 15);
		final ListView lv = new ListView(context);
		MapsforgeDownloadThread mapsforgeDownloadThread = new MapsforgeDownloadThread(context, mapTile,
				preferences, true);
		mapsforgeDownloadThread.setListener(new MapsforgeDownloadThreadListener() {

			@Override
			public void onDownloadCompleted(final byte[] byteArray) {
				// The callback can arrive off the UI thread, so the image and list updates are
				// posted to the ImageView.
				imageView.post(new Runnable() {

					@Override
					public void run() {
						imageView.setImageBitmap(BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length));
						// The rules are fetched only after the tile arrives, from this instance's
						// provider.
						final ArrayList<Object> rules = mapsforgeProvider.getRules(context);
						lv.setAdapter(new BaseAdapter() {

							@Override
							public int getCount() {
								return rules.size();
							}

							@Override
							public Object getItem(int position) {
								return rules.get(position);
							}

							@Override
							public long getItemId(int position) {
								return 0;
							}

							@Override
							public View getView(int position, View convertView, ViewGroup parent) {
								// A recycled row is reused as a TextView; a new row gets full
								// width and wrapped height.
								TextView kk = (TextView) convertView;

								if (kk == null) {
									kk = new TextView(context);
									kk.setLayoutParams(new AbsListView.LayoutParams(
											AbsListView.LayoutParams.MATCH_PARENT,
											AbsListView.LayoutParams.WRAP_CONTENT));
								}

								Object rule = getItem(position);
								// Each row is HTML: the bold category, then the matched keys and
								// values, then one line per render instruction's toString.
								StringBuilder val = new StringBuilder("<strong>" + MapsforgeProvider.hidden(rule, "cat")
										+ "</strong> ");
								val.append("Matches: ");

								// A positive rule has both key and value matchers. A negative rule
								// has only an attribute matcher, so no values are printed for it.
								if (MapsforgeProvider.isA(rule, "PositiveRule")) {
									Object keyMatcher = MapsforgeProvider.hidden(rule, "keyMatcher");
									Object valMatcher = MapsforgeProvider.hidden(rule, "valueMatcher");
									printKeysValues(keyMatcher, valMatcher, val);
								} else if (MapsforgeProvider.isA(rule, "NegativeRule")) {
									Object keyMatcher = MapsforgeProvider.hidden(rule, "attributeMatcher");
									printKeysValues(keyMatcher, null, val);
								}

								ArrayList<RenderInstruction> renderInstructions = (ArrayList<RenderInstruction>) MapsforgeProvider.hidden(rule, "renderInstructions");
								for (RenderInstruction renderInstruction : renderInstructions) {
									if (Area.class.isAssignableFrom(renderInstruction.getClass())) {
										@SuppressWarnings("unused")
										Area r = (Area) renderInstruction;
									} else if (Caption.class.isAssignableFrom(renderInstruction.getClass())) {
									} else if (Circle.class.isAssignableFrom(renderInstruction.getClass())) {
									} else if (Line.class.isAssignableFrom(renderInstruction.getClass())) {
									}
									val.append("<br/>");
									val.append(renderInstruction.toString());

								}

								kk.setText(Html.fromHtml(val.toString()));
								return kk;
							}
						});
					}
				});

			}
		});
		// The render starts before the dialog is shown, and the image fills in when the listener
		// fires.
		mapsforgeDownloadThread.start();

		// A width of 0 with weight 1 on both views splits the row evenly.
		ll.addView(imageView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
		ll.addView(lv, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
		b.setView(ll);
		b.create().show();
	}

	/**
	 * For a KeyMatcher, appends the key count and the keys in bold; for an AnyMatcher, appends a
	 * bold Any. Values are appended without a count, and only when a value matcher is given. Any
	 * other matcher class adds nothing but the with values heading.
	 */
	private void printKeysValues(Object keyMatcher, Object valMatcher, StringBuilder val) {
		if (MapsforgeProvider.isA(keyMatcher, "KeyMatcher")) {
			java.util.List<String> keys = (java.util.List<String>) MapsforgeProvider.hidden(keyMatcher, "keys");
			val.append("(" + keys.size() + ")");
			for (String key : keys) {
				val.append(" <strong>");
				val.append(key);
				val.append("</strong> ");
			}
		} else if (MapsforgeProvider.isA(keyMatcher, "AnyMatcher")) {
			val.append(" <strong>");
			val.append("Any");
			val.append("</strong> ");
		}
		val.append("<br/>with values: ");

		if (valMatcher != null) {
			if (MapsforgeProvider.isA(valMatcher, "ValueMatcher")) {
				java.util.List<String> keys = (java.util.List<String>) MapsforgeProvider.hidden(valMatcher, "values");
				for (String key : keys) {
					val.append(" <strong>");
					val.append(key);
					val.append("</strong> ");
				}
			} else if (MapsforgeProvider.isA(valMatcher, "AnyMatcher")) {
				val.append(" <strong>");
				val.append("Any");
				val.append("</strong> ");
			}
		}
	}
}
