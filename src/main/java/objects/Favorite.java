package objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import gr.iqs.sata_client.R;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A place the user keeps: a name, a position and a type. The id is made once, when the favourite is
 * created, and travels with it through parcels and the saved list, so an edited copy still matches.
 */
public class Favorite implements Parcelable {

    /** GENERAL favourites are listed without an icon; each other type is kept at most once. */
    public enum FavoriteType {
        GENERAL(R.drawable.favorite_icon_white),
        HOME(R.drawable.favorite_home_white),
        WORK(R.drawable.favorite_work_white);

        private final int drawable;

        FavoriteType(int drawable) {
            this.drawable = drawable;
        }

        public int getDrawable() {
            return drawable;
        }
    }

    private final long id;
    private String name;
    private double latitude;
    private double longitude;
    private final FavoriteType type;

    public Favorite(String name, FavoriteType type) {
        this.id = UUID.randomUUID().getMostSignificantBits();
        this.name = name;
        this.type = type;
    }

    /** A favourite at a position, still without a name. */
    public Favorite(LatLng position, FavoriteType type) {
        this("", type);
        this.latitude = position.latitude;
        this.longitude = position.longitude;
    }

    /** One entry of the saved list, as toJSON() wrote it. */
    public Favorite(JSONObject saved) throws JSONException {
        this.id = saved.getLong("id");
        this.name = saved.getString("name");
        this.latitude = saved.getDouble("latitude");
        this.longitude = saved.getDouble("longitude");
        this.type = FavoriteType.valueOf(saved.getString("type"));
    }

    public JSONObject toJSON() {
        JSONObject saved = new JSONObject();
        try {
            saved.put("id", id);
            saved.put("name", name);
            saved.put("latitude", latitude);
            saved.put("longitude", longitude);
            saved.put("type", type.name());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return saved;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public FavoriteType getType() {
        return type;
    }

    protected Favorite(Parcel in) {
        id = in.readLong();
        name = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        type = FavoriteType.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(type.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Favorite> CREATOR = new Creator<Favorite>() {
        @Override
        public Favorite createFromParcel(Parcel in) {
            return new Favorite(in);
        }

        @Override
        public Favorite[] newArray(int size) {
            return new Favorite[size];
        }
    };
}
