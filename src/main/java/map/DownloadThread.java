/*
 * Downloads one map tile in its own thread and saves it through Storage if the bytes decode as a
 * bitmap. getUrl() builds the tile URL by filling placeholders in a per-map-type template with
 * tile coordinates, bounding boxes, a random server and a rotating text prefix. run() takes a slot
 * from a static counter shared by all instances, downloads with up to five retries until resultOK
 * is set, then frees the slot. Threads started while the counter is at its limit and without the
 * bypass flag do nothing.
 */
package map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lanleza.miscutils.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Formatter;
import java.util.Locale;

public class DownloadThread extends Thread {
	private static final String TAG = DownloadThread.class.getSimpleName();
	/**
	 * Guarded by the DownloadThread.class lock in run(); it limits concurrent downloads to
	 * MAX_ACTIVE_THREADS unless the bypass flag is set.
	 */
	public static int NumberOfThreadsActive = 0;
	public static final int MAX_ACTIVE_THREADS = 4;
	/**
	 * Set only by downloadFile() after a decoded tile has been handed to Storage; readers should
	 * wait until the thread has finished.
	 */
	public boolean resultOK = false;
	public boolean _bypathThreadNoCheck = false;
    private final WeakReference<Context> context;
	final protected static boolean DEBUG = false;
	protected final WeakReference<Preferences> preferences;
	private MapTile _tile;

	static final String galileoText = "Galileo";
	public DownloadThread(Context context, Preferences preferences, MapTile tile, boolean bypassThreadNoCheck) {
		this.context = new WeakReference<Context>(context);

		this.preferences = new WeakReference<Preferences>(preferences);

		_tile = tile;
		_bypathThreadNoCheck = bypassThreadNoCheck;
	}

	static int galileoLength = 0;
	/**
	 * Each call returns a prefix one character longer than the last, cycling through lengths 0 to
	 * 6; after the 6-character prefix the counter wraps to 0, so the whole word is never returned.
	 */
	public synchronized static String getGallileoString() {
		String res = galileoText.substring(0, galileoLength);
		galileoLength++;
		if (galileoLength >= galileoText.length())
			galileoLength = 0;
		return res;
	}

	public void run() {

		String fileUrl = getUrl(preferences.get(), _tile.getType(),_tile.getZoom(), _tile.getX(), _tile.getY());
		boolean start;
		synchronized (DownloadThread.class) {
			// Example: with 4 threads active and no bypass, start is false, so the thread exits
			// without downloading and resultOK stays false.
			start = _bypathThreadNoCheck || (NumberOfThreadsActive < MAX_ACTIVE_THREADS);
			if (start)
				NumberOfThreadsActive++;
		}
		if (start)
		{
			// One attempt plus up to five retries, 10 ms apart, so at most six requests; an
			// interrupt ends the retries.
			downloadFile(fileUrl);
			int retries = 0;
			while ((retries < 5) && !resultOK) {
				downloadFile(fileUrl);
				retries++;

				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
			}
			synchronized (DownloadThread.class) {
				NumberOfThreadsActive--;
			}
		}
	}

	/**
	 * Any negative type, zoom or coordinate gives an empty URL. Otherwise each placeholder found
	 * in the template is replaced: _Z1_ becomes z + 8, _PATH_ the storage path, and _S_ a randomly
	 * chosen server.
	 */
	public static String getUrl(final Preferences preferences, final int mapType,final int z, final int x, final int y) {
		if ((mapType < 0) || (z < 0) || (x < 0) || (y < 0))
			return "";

		Context context = preferences.context();
		String url = context.getResources().getStringArray(R.array.MapTypesUrls)[mapType];
		url = url.replace("_MSeqt_", MS_eqt_maps(z, x, y));
		//
		url = url.replace("_BBOX_", getBBox(z, x, y));
		url = url.replace("_BBOXTOPO_", getBBoxTopo(z, x, y));
		//
		url = url.replace("_Z_", Integer.toString(z));
		url = url.replace("_Z1_", Integer.toString(z + 8));
		url = url.replace("_X_", Integer.toString(x));
		url = url.replace("_Y_", Integer.toString(y));
		url = url.replace("_G_", getGallileoString());
		url = url.replace("_PATH_", Storage.getCleanFilePath(mapType, z, x, y));

		String[] servers = Preferences.getServers(context, mapType);
		if (servers.length > 0) {
			// Math.random() is below 1, so the index falls in 0..length-1.
			int i = (int) (servers.length * Math.random());
			url = url.replace("_S_", servers[i]);
		}

		if (Preferences.isHereType(mapType)) {
			url = url.replace("{app_id}", preferences.getHEREAppId());
			url = url.replace("{app_code}", preferences.getHEREAppCode());
		}
		//
		return url;
	}

	/**
	 * Builds a z-digit string with the highest-order bit pair first; each digit is xbit | (ybit <<
	 * 1). Example z=2, x=3, y=1: the last digit is 1|(1<<1)=3, then x=1, y=0 gives 1, so the
	 * result is "13".
	 */
	private static String MS_eqt_maps(int z, int x, int y) {
		char NUM_CHAR[] = { '0', '1', '2', '3' };
		char TN[] = new char[z];
		for (int i = z - 1; i >= 0; i--) {
			int num = (x % 2) | ((y % 2) << 1);
			TN[i] = NUM_CHAR[num];
			x = x >> 1;
			y = y >> 1;
		}
		return new String(TN);
	}

	private static String getBBoxTopo(int zoom, int x, int y) {
		// Splits the span into 2^zoom steps from its west and north edges. Example zoom 1, x=0,
		// y=0: step is 2.003750834E07, giving x from -2.003750834E07 to 0 and y from 0 to
		// 2.003750834E07.
		double step = 4.007501668E07 / Math.pow(2, zoom);
		double x_coor_1 = -2.003750834E07 + (x * step);
		double x_coor_2 = x_coor_1 + step;
		double y_coor_2 = 2.003750834E07 - y * step;
		double y_coor_1 = y_coor_2 - step;

		Formatter f = new Formatter();
		f.format(Locale.ENGLISH, "%8f,%8f,%8f,%8f", x_coor_1, y_coor_1, x_coor_2, y_coor_2);
		return f.toString();
	}

	/**
	 * Row y gives the upper latitude and row y+1 the lower one, so the string reads lon(x),
	 * lat(y+1), lon(x+1), lat(y).
	 */
	private static String getBBox(int z, int x, int y) {
		// get lat/lon in correct format
		double max_lat = MapUtils.getLatitudeFromTile(z, y);
		double min_lat = MapUtils.getLatitudeFromTile(z, y + 1);
		double min_lon = MapUtils.getLongitudeFromTile(z, x);
		double max_lon = MapUtils.getLongitudeFromTile(z, x + 1);

		// format as bbox string
		String bBox = Double.toString(min_lon) + "," + Double.toString(min_lat) + "," + Double.toString(max_lon) + "," + Double.toString(max_lat);

		return bBox;
	}

	protected void downloadFile(String fileUrl) {
		URL myFileUrl = null;
		try {
			myFileUrl = new URL(fileUrl);

		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		try {

			HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
			conn.setRequestProperty("User-Agent", "Android");
			conn.setDoInput(true);
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);

			// --connect
			conn.connect();

			InputStream is;
			try {
				is = conn.getInputStream();
				if (is != null) {
					// get raw bts
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					int bytesRead;
					// The whole response is buffered in memory through the 8 KB content buffer
					// before decoding.
					while ((bytesRead = is.read(content)) != -1) {
						baos.write(content, 0, bytesRead);
					}

					byte[] bmpBts = baos.toByteArray();
					baos.close();

					//check if it is a real bmp
					int offset = 0;
					if (fileUrl.endsWith(".cti")) {
						// For .cti URLs the first 4 bytes are skipped when decoding, and the same
						// offset is passed to the save call along with the full byte array.
						offset = 4;
					}

					Bitmap bmp = BitmapFactory.decodeByteArray(bmpBts,offset,bmpBts.length - offset);
					// Only bytes that decode to a bitmap are saved, so an error page or truncated
					// body leaves resultOK false and triggers a retry.
					if (bmp != null) {
						// valid bmp, set result
						Storage.getInstance().saveFileToDisc(preferences.get().getMapName(), bmpBts,_tile.getType(),_tile.getZoom() , _tile.getX() , _tile.getY(),offset);
						resultOK = true;

						// recycle
						bmp.recycle();
					}
				}
				conn.disconnect();
			} catch (OutOfMemoryError oome) {
				// Out-of-memory is absorbed: the attempt fails without saving, and run() may retry
				// it.
				System.gc();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			conn.disconnect();
		} catch (IOException ex) {
			ex.printStackTrace();
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
	}

	/**
	 * Per instance, so concurrent threads never share the read buffer.
	 */
	byte content[] = new byte[8192];
}
