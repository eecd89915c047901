/*
 * Collects marker settings through chained setters and converts them into a Mapbox
 * MarkerViewOptions, a Google Maps MarkerOptions or an MTrackPoint. Each setter raises a matching
 * has-flag, and each converter copies only the flagged values. Unset options therefore keep the
 * target's own defaults instead of this class's zero or null fields. Setters can be called in any
 * order and repeated, and the last value wins.
 */
package map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.MarkerViewOptions;

import objects.Size;

public class MapWrapperMarkerOptions {
	private boolean hasBitmap;
	private Bitmap bitmap;
	private boolean hasAnchor;
	private float anchorU;
	private float anchorV;
	private boolean hasPosition;
	private LatLng latLng;
	private boolean hasAlpha;
	private float alpha;
	private boolean hasRotation;
	private float angle;
	private boolean hasTitle;
	private String title;
	private boolean hasSnippet;
	private String snippet;

	public MapWrapperMarkerOptions position(LatLng latLng) {
		hasPosition = true;
		this.latLng = latLng;
		return this;
	}

	public MapWrapperMarkerOptions icon(Bitmap bitmap) {
		hasBitmap = true;
		this.bitmap = bitmap;
		return this;
	}

	public MapWrapperMarkerOptions title(String title) {
		hasTitle = true;
		this.title = title;
		return this;
	}

	public MapWrapperMarkerOptions anchor(float u, float v) {
		hasAnchor = true;
		anchorU = u;
		anchorV = v;
		return this;
	}

	public MapWrapperMarkerOptions alpha(float alpha) {
		hasAlpha = true;
		this.alpha = alpha;
		return this;
	}

	public MapWrapperMarkerOptions rotation(float angle) {
		hasRotation = true;
		this.angle = angle;
		return this;
	}

	public MapWrapperMarkerOptions snippet(String snippet) {
		hasSnippet = true;
		this.snippet = snippet;
		return this;
	}

	/**
	 * Mapbox has its own LatLng type, so the position is rebuilt from latitude and longitude. The
	 * Context is used only when an icon is set, by IconFactory.
	 */
	public MarkerViewOptions toMapBox(Context context) {
		MarkerViewOptions opt = new MarkerViewOptions();
		if (hasPosition) {
			opt.position(new com.mapbox.mapboxsdk.geometry.LatLng(latLng.latitude, latLng.longitude));
		}
		if (hasBitmap) {
			opt.icon(IconFactory.getInstance(context).fromBitmap(bitmap));
		}
		if (hasAnchor) {
			opt.anchor(anchorU, anchorV);
		}
		if (hasAlpha) {
			opt.alpha(alpha);
		}
		if (hasRotation) {
			opt.rotation(angle);
		}
		if (hasTitle) {
			opt.title(title);
		}
		if (hasSnippet) {
			opt.snippet(snippet);
		}
		return opt;
	}

	public MarkerOptions toGoogleMaps() {
		MarkerOptions opt = new MarkerOptions();
		if (hasPosition) {
			// A new LatLng is built from the stored coordinates instead of passing the stored
			// object on.
			opt.position(new LatLng(latLng.latitude, latLng.longitude));
		}
		if (hasBitmap) {
			opt.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
		}
		if (hasAnchor) {
			opt.anchor(anchorU, anchorV);
		}
		if (hasAlpha) {
			opt.alpha(alpha);
		}
		if (hasRotation) {
			opt.rotation(angle);
		}
		if (hasTitle) {
			opt.title(title);
		}
		if (hasSnippet) {
			opt.snippet(snippet);
		}
		return opt;
	}

	/**
	 * The anchor is not carried over here. The white label background and the -0.5f, 0 label
	 * offset are applied whether or not any option was set.
	 */
	public MTrackPoint toCustomMap(Context context) {
		MTrackPoint opt = new MTrackPoint();
		if (hasPosition) {
			opt.setLat(latLng.latitude);
			opt.setLng(latLng.longitude);
		}
		if (hasBitmap) {
			// The marker size is taken from the bitmap's pixel width and height before the icon
			// type is set from the same bitmap.
			opt.setSize(new Size(bitmap.getWidth(), bitmap.getHeight()));
			opt.setIconType(context, bitmap);
		}
		if (hasAlpha) {
			opt.setAlpha(alpha);
		}
		if (hasRotation) {
			// The angle is narrowed to short, and the cast drops the fraction, so 359.7 becomes
			// 359.
			opt.setCourse((short) angle);
		}
		if (hasTitle) {
			opt.setDesc(title);
		}
		if (hasSnippet) {
		}
		opt.setLabelBackgroundColor(Color.WHITE);
		opt.setLabelOffsetPercent(-0.5f, 0);
		return opt;
	}
}
