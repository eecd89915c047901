/*
 * Maps each map tile, addressed by map folder name, type, zoom, X and Y, to files under an
 * application cache folder, and writes and reads the tile's image bytes. InitStorage must run
 * first, because it fills the static folder paths that every path builder reads and creates the
 * instance that getInstance returns. Tiles are kept in blocks of 16 by 16: each block has a data
 * file of appended images and an index file of position and length pairs. saveFileToDisc writes
 * both files, and readCompactDataFromDisc finds a tile through the index. The zoom, X, type and Y
 * parts of each name are written as masked hex strings by encodeInt.
 */
package map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.lanleza.miscutils.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class Storage {
	/**
	 * Tag to be used for debugging trace.
	 */
	@SuppressWarnings("unused")
	private static final String TAG = Storage.class.getSimpleName();
	/**
	 * Application directory on the external storage.
	 */

	private static String _StorageSDRootFolder = "";

	/**
	 * Root of the tile cache. Every tile path is built from it, so it stays empty until
	 * InitStorage sets it.
	 */
	public static String _StorageSDCacheRootFolder = "";
	private static String _StoragePhoneCacheRootFolder = "";
	/**
	 * Set by InitStorage, so getInstance returns null before that call.
	 */
	private static Storage _instance = null;
	/**
	 * Byte count that CurrentSize prints in whole megabytes.
	 */
	public static long _currentSize = 0;

	/** Dummy bytes preceding the image data in single tile files. */
	final byte[] bufferDummy = { (byte) 111 - 128, (byte) 62, (byte) (227 - 256),
			(byte) (254 - 256) };

	/**
	 * The cache root is the parent of the external cache folder, or of the internal one when there
	 * is no external one, plus "/data/". The app root is "/compuconmap/" under external storage,
	 * with GPX and KML subfolders. Each folder is created if missing before the instance is built.
	 */
	public static void InitStorage(Context context) {
		File file = context.getExternalCacheDir();
		if (file == null)
			file = context.getCacheDir();

		// use the parent of the cache folder
		String folder = null;
		if (file != null) {
			folder = file.getParent();
		}
		_StorageSDCacheRootFolder = folder.toString() + "/data/";
		CheckPath(_StorageSDCacheRootFolder, true);
		_StoragePhoneCacheRootFolder = context.getCacheDir().toString();
		CheckPath(_StoragePhoneCacheRootFolder, true);
        _StorageSDRootFolder = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
				
		_StorageSDRootFolder += "/compuconmap/";
		CheckPath(_StorageSDRootFolder, true);
		CheckPath(getAppSDRootFolder() + "GPX/", true);
		CheckPath(getAppSDRootFolder() + "KML/", true);
		_instance = new Storage(context);
	}

	public static String getAppSDRootFolder() {
		return _StorageSDRootFolder;
	}

	public static String getAppSDCacheFolderDefault() {
		return _StorageSDCacheRootFolder;
	}

	public static String getAppSDCacheFolder() {
		return getAppSDCacheFolderDefault();
	}

	public static String getAppPhoneCacheFolder() {
		return _StoragePhoneCacheRootFolder;
	}

	public static Storage getInstance() {
		return _instance;
	}

	private final WeakReference<Context> context;

	/**
	 * Constructs a new instance of {@code Storage}.
	 */
	public Storage(Context context) {
		this.context = new WeakReference<Context>(context);
	}

	/**
	 * Returns the cache file based on mapType, X, Y and Zoom.
	 * 
	 * @param map
	 *            Name of the folder
	 * @param Typ
	 *            The map type.
	 * @param Z
	 *            The zoom level (depth)
	 * @param X
	 *            The X tile coordinate.
	 * @param Y
	 *            The Y tile coordinate.
	 * @return The cache file or null if its folder does not exist and is not
	 *         to be created.
	 */
	public static synchronized File getFile(String map, int Typ, int Z, int X,
			int Y, boolean createifNotExists) {

		// In the single-tile layout each zoom and X pair gets one folder and each type and Y pair
		// one file, so a missing folder means no tile of that column exists yet.
		String path = getPath(map, Typ, Z, X) + "/";

		String f = getFName(Typ, Y);

		File Dirfile = new File(path);
		// When the folder is absent and may not be created, null tells the caller there is no
		// tile. A failed mkdirs is only logged, and the File is still returned.
		if (Dirfile.isDirectory() == false) {
			if (createifNotExists == true) {
				if (Dirfile.mkdirs() == false) {
					Log.e("TravellerLog :: ", "Problem creating Image folder");
				}
			} else {
				return null;
			}
		}
		File file = new File(path, f);
		return file;
	}

	/**
	 * Splits v into four bytes, lowest first, XORs each with its own fixed mask and prints them as
	 * eight hex digits, so every name part has the same width whatever the value. For v =
	 * 0x01020304 the bytes are taken in the order 04, 03, 02, 01 before masking.
	 */
	private static String encodeInt(int v, int digits) {
		int bt1 = (v & 0xFF);
		int bt2 = ((v >> 8) & 0xFF);
		int bt3 = ((v >> 16) & 0xFF);
		int bt4 = ((v >> 24) & 0xFF);

		String res = String.format("%02X%02X%02X%02X", bt1 ^ 0x96,
				bt2 ^ 0xa5, bt3 ^ 0xca, bt4 ^ 0x56);

		return res;
	}

	/**
	 * Uses the same layout as getFile, relative to the map's cache folder: zoom/X/ followed by
	 * type and Y joined into one .cti name.
	 */
	public static String getCleanFilePath(int Typ, int Z, int X, int Y) {
		return encodeInt(Z, 2) + "/" + encodeInt(X, 3) + "/" + encodeInt(Typ, 4)
				+ encodeInt(Y, 4) + ".cti";
	}

	/**
	 * Returns the cache path based on map name and Zoom.
	 */
	public static String getPath(String map, int Z) {
		// Folder that holds all tiles of one zoom level for the map, with no trailing slash.
		String path = getAppSDCacheFolder() + map + "/";
		path += encodeInt(Z, 2);
		return path;
	}

	private static String getPath(String map, int Typ, int Z, int X) {
		String path = getAppSDCacheFolder() + map + "/";
		path += encodeInt(Z, 2) + "/";
		path += encodeInt(X, 3);
		return path;
	}

	/**
	 * Returns the file name based on mapType and Y.
	 */
	private static String getFName(int Typ, int Y) {
		String f = "";
		f += encodeInt(Typ, 4) + encodeInt(Y, 4) + ".cti";
		return f;

	}

	/**
	 * Sums dirSize over the folder names in the MapTypesDirNames resource array, each taken under
	 * the cache root. A missing folder adds 0.
	 */
	public static long calculateMapsSize(Context context) {

		long total = 0;
		String[] mapDirNames = context.getResources().getStringArray(
				R.array.MapTypesDirNames);
		for (String dir : mapDirNames) {
			total += Storage.dirSize(getAppSDCacheFolder() + dir);
		}
		return total;
	}

	public static String getCompactPath(String map, int Typ, int Z, int X) {
		// Rounds X down to the first column of its 16-wide block so that all 16 columns share a
		// folder; X = 35 gives 32.
		int X1 = X - (X % 16);
		String path = getAppSDCacheFolder() + map + "/";
		path += encodeInt(Z, 2) + "/";
		path += encodeInt(X1, 3);
		return path;
	}

	private static String getCompactFName(int Typ, int Y) {
		String f = "";
		// Applies the same rounding to Y, so tiles with Y from 16 to 31 share one .ctb data file.
		// Its index file is that name plus ".idx".
		int Y1 = Y - (Y % 16);
		f += encodeInt(Typ, 4) + encodeInt(Y1, 4) + ".ctb";
		return f;
	}

	/**
	 * Makes sure <code>Path</code> exists.
	 * 
	 * @param path
	 *            The path to check.
	 * @param createIfNotExists
	 *            Whether or not to create the <code>path</code> if it does not
	 *            exist.
	 * @return Whether or not the <code>path</code> exists.
	 */
	public static synchronized boolean CheckPath(String path,
			boolean createIfNotExists) {
		File Dirfile = new File(path);
		if (Dirfile.isDirectory() == false) {
			if (createIfNotExists == true) {
				// A failed mkdirs is logged and reported as false, which makes getFileDir return
				// null.
				if (Dirfile.mkdirs() == false) {
					Log.e("TravellerLog :: ", "Problem creating Image folder");
					return false;
				}
			} else {
				return false;
			}
		}
		return true;
	}

	private File getFileDir(String Path, String f, boolean createIfNotExists) {
		// Only the folder is checked or created. The file itself may still be missing, which
		// callers find out when they open it.
		if (!CheckPath(Path + "/", createIfNotExists))
			return null;
		File file = new File(Path, f);

		return file;
	}

	public boolean saveFileToDisc(String map, byte[] bts, int Typ, int Z, int X,
			int Y, int offset) {
		boolean res;
		// Writes are serialized on this instance, so two tiles of one block cannot interleave
		// their index update and data append.
		synchronized (this) {
			int pos, posY, posX;
			posX = X % 16;
			posY = Y % 16;

			// Gives the tile's slot in its 16 by 16 block, times 8 bytes per index entry: X = 35,
			// Y = 18 gives slot 3 * 16 + 2 = 50 at byte 400.
			pos = (X % 16) * 16 + (Y % 16);
			pos *= 8;

			res = true;
			RandomAccessFile fileIdx = null;
			RandomAccessFile fileData = null;
			try {
				// Both files sit in the block folder and are created if needed. Any exception
				// while opening leaves res false, and nothing is written.
				fileIdx = new RandomAccessFile(getFileDir(getCompactPath(map,
						Typ, Z, X), getCompactFName(Typ, Y) + ".idx", true),
						"rw");
				fileData = new RandomAccessFile(getFileDir(getCompactPath(map,
						Typ, Z, X), getCompactFName(Typ, Y), true), "rw");
			} catch (Exception e) {
				res = false;
			}

			if ((res) && (fileIdx != null) && (fileData != null)) {

				try {

					// The new image goes at the current end of the data file, so its start offset
					// is the old length.
					int datalength = (int) fileData.length();
					int idxlength = (int) fileIdx.length();

					int btLength;
					int intpos = (X % 16) * 16 + (Y % 16);

					pos = intpos * 8;
					// Only the bytes from offset onward are stored, and the index records this
					// length.
					btLength = bts.length - offset;

					// a new index holds 256 entries of position and length
					if (idxlength < 2048) {
						// An index shorter than 2048 bytes is written whole from its start, with
						// every slot zero except this tile's, which points at the data end.
						for (int i = 0; i < 256; ++i) {
							if (i == intpos) {
								fileIdx.writeInt(datalength);
								fileIdx.writeInt(btLength);
							} else {
								fileIdx.writeInt(0);
								fileIdx.writeInt(0);
							}
						}
					} else {
						// Otherwise only this tile's 8-byte slot is overwritten. A tile written
						// again is appended anew, and its earlier bytes stay in the data file with
						// no index entry.
						fileIdx.seek(pos);
						int oldpos = fileIdx.readInt();
						fileIdx.seek(pos);
						fileIdx.writeInt(datalength);
						fileIdx.writeInt(btLength);
					}

					fileIdx.getFD().sync();
					fileIdx.close();

					fileData.seek(datalength);
					fileData.write(bts, offset, btLength);

					fileData.getFD().sync();
					fileData.close();

				} catch (FileNotFoundException e) {
					res = false;
					e.printStackTrace();
				} catch (IOException e) {
					res = false;
					e.printStackTrace();
				}

			} else {
				res = false;
			}
			// Runs on every path, including after an exception. Closing a file that is already
			// closed does nothing here.
			IOUtils.closeQuietly(fileIdx);
			IOUtils.closeQuietly(fileData);
			return res;
		}
	}

	public Bitmap readFileFromDisc(String map, int Typ, int Z, int X, int Y) {
		Bitmap res;
		// Type 8 is not read from disc; the bundled empty tile drawable is decoded instead,
		// through the context held weakly.
		if (Typ == 8) {
			res = BitmapFactory.decodeResource(context.get().getResources(),
					R.drawable.empy_tile);
		} else {
			res = readCompactFileFromDisc(map, Typ, Z, X, Y);
		}
		return res;
	}

	public Bitmap readSingleFileFromDisc(String map, int Typ, int Z, int X,
			int Y) {

		Bitmap res = null;

		File file = new File(getPath(map, Typ, Z, X), getFName(Typ, Y));
		try {
			if (!file.exists()) {
				return null;
			}

			InputStream inStream = new FileInputStream(file);
			// Reads a tile in the single-file layout of getFile: the leading bufferDummy bytes are
			// skipped and the rest is decoded as an image.
			inStream.skip(bufferDummy.length);
			res = BitmapFactory.decodeStream(inStream);
			inStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return res;

	}

	public Bitmap readCompactFileFromDisc(String map, int Typ, int Z, int X,
			int Y) {
		// No age limit applies here, so a stored tile is returned however old it is.
		return readCompactFileFromDisc(map, Typ, Z, X, Y, null);
	}

	public Bitmap readCompactFileFromDisc(String map, int Typ, int Z, int X,
			int Y, Long timeout) {
		Bitmap res = null;
		byte[] bts = readCompactDataFromDisc(map, Typ, Z, X, Y, timeout);
		if (null != bts) {
			// Bytes that do not decode as an image give a null bitmap, the same result as a
			// missing tile.
			res = BitmapFactory.decodeByteArray(bts, 0, bts.length);
			if (null == res) {
				debug("res image == null %d %d/%d/%d", Typ, Z, X, Y);
			}
		}

		return res;
	}

	// debug output is disabled
	private void debug(String string, Object... args) {
	}

	public byte[] readCompactDataFromDisc(String map, int Typ, int Z, int X,
			int Y, Long timeout) {

		byte[] bts = null;
		String path = getCompactPath(map, Typ, Z, X);
		String f = getCompactFName(Typ, Y);
		
		String debugName = path+f;

		RandomAccessFile fileIdx = null;
		RandomAccessFile fileData = null;
		try {
			// With create set to false, a missing block folder yields null and the method returns
			// null at once.
			File fidx = getFileDir(path, f + ".idx", false);
			File fn = getFileDir(path, f, false);

			if ((fidx == null) || (fn == null))
				return null;

			// A missing data or index file throws FileNotFoundException, which the outer catch
			// turns into a null result.
			fileIdx = new RandomAccessFile(fidx, "r");
			fileData = new RandomAccessFile(fn, "r");

			// timeout is in milliseconds and is compared with the data file's last modification. A
			// block written more than timeout ago counts as missing for every tile in it.
			if (timeout != null) {
				long now = System.currentTimeMillis();
				if (now - fn.lastModified() > timeout)
					return null;
			}

			try {
				long lengthData = fileData.length();
				long lengthIdx = fileIdx.length();

				// Fewer than 2048 bytes cannot hold all 256 eight-byte entries, so the index is
				// ignored.
				if (lengthIdx < 2048) {
					debug("invalid Index size for " + debugName);
					return null;
				}

				int pos = (X % 16) * 16 + (Y % 16);

				fileIdx.seek(pos * 8);
				int imgpos = fileIdx.readInt();
				int imgsize = fileIdx.readInt();

				// An empty slot holds 0,0 and is rejected by imgsize > 0. The range check keeps
				// the read inside the data file.
				if ((imgpos >= 0) && (imgsize > 0)
						&& (imgpos + imgsize <= lengthData)) {

					fileData.seek(imgpos);
					bts = new byte[imgsize];
					fileData.read(bts);

					fileData.close();
					fileIdx.close();

				} else {
					debug("invalid position " + debugName);
				}

			} catch (FileNotFoundException e) {
				debug(e.getMessage() + debugName);
				e.printStackTrace();
			} catch (IOException e) {
				debug(e.getMessage() + debugName);
				e.printStackTrace();
			}

		} catch (FileNotFoundException e) {
			bts = null;
		} finally {
			IOUtils.closeQuietly(fileData);
			IOUtils.closeQuietly(fileIdx);
		}

		return bts;

	}

	/**
	 * Returns 0 for a missing path or a path that is not a folder, and also when sizeOfDirectory
	 * throws.
	 */
	public static long dirSize(String pathname) {
		File dir = new File(pathname);
		long result = 0;
		if (dir.exists() && dir.isDirectory()) {
			try {
				result = FileUtils.sizeOfDirectory(dir);
			} catch (Exception e) {
			}
		}
		return result;
	}

	public static String CurrentSize() {
		// Shifting by 20 divides by 1,048,576 and truncates, so 5,500,000 bytes prints as 5 MB.
		long fl = _currentSize >> 20;
		String res = String.valueOf(fl) + " MB";
		return res;
	}


}
