/*
 * Holds the data of one call record as plain values. They are set through a constructor that takes
 * all thirteen of them or through per-field setters, and read back through getters. No field is
 * checked or derived: every getter returns exactly what was last stored, so nulls pass straight
 * through.
 */
package objects;

public class Call
{
    private String CallID;
    private String date;
    private String RoadName;
    private String Municipality;
    /**
     * This is a boxed Boolean, so it can hold null as well as true and false; unboxing a null into
     * a boolean would throw.
     */
    private Boolean IsRantevou;
    private String Result;
    private String Destination;
    /**
     * Ratings are strings too, and nothing here enforces a range or format on them.
     */
    private String rating_driver;
    private String rating_taxi;
    private String payment;
    /**
     * Coordinates are kept as strings, so callers must parse them before doing any arithmetic.
     */
    private String GeoX;
    private String GeoY;
    /**
     * This is a boxed Integer that may be null; it is the last constructor argument.
     */
    private Integer RoadNo;

    /**
     * Arguments are stored in the order given. Many neighbouring parameters are Strings, such as
     * the two ratings, payment and the coordinates, so swapping adjacent ones still compiles.
     */
    public Call(String callId, String date, String roadName, String municipality, Boolean isRantevou,
                String result, String destination, String ratingDriver, String ratingTaxi, String payment, String geoX,
                String geoY, Integer roadno)
    {
        this.CallID = callId;
        this.date = date;
        this.RoadName = roadName;
        this.Municipality = municipality;
        this.IsRantevou = isRantevou;
        this.Result = result;
        this.Destination = destination;
        this.rating_driver = ratingDriver;
        this.rating_taxi = ratingTaxi;
        this.payment = payment;
        this.GeoX = geoX;
        this.GeoY = geoY;
        this.RoadNo = roadno;
    }

    public void setCallID(String callID)
    {
        CallID = callID;
    }

    public void setDate(String date)
    {
        this.date = date;
    }

    public void setRoadName(String roadName)
    {
        RoadName = roadName;
    }

    public void setMunicipality(String municipality)
    {
        Municipality = municipality;
    }

    public void setIsRantevou(Boolean isRantevou)
    {
        IsRantevou = isRantevou;
    }

    public void setResult(String result)
    {
        Result = result;
    }

    public void setDestination(String destination)
    {
        Destination = destination;
    }

    public void setRating_driver(String rating_driver)
    {
        this.rating_driver = rating_driver;
    }

    public void setRating_taxi(String rating_taxi)
    {
        this.rating_taxi = rating_taxi;
    }

    public void setGeoX(String geoX)
    {
        GeoX = geoX;
    }

    public void setGeoY(String geoY)
    {
        GeoY = geoY;
    }

    public void setPayment(String payment)
    {
        this.payment = payment;
    }

    public String getCallID()
    {
        return CallID;
    }

    public String getDate()
    {
        return date;
    }

    public String getRoadName()
    {
        return RoadName;
    }

    public String getMunicipality()
    {
        return Municipality;
    }

    public Boolean getIsRantevou()
    {
        return IsRantevou;
    }

    public String getResult()
    {
        return Result;
    }

    public String getDestination()
    {
        return Destination;
    }

    public String getRating_driver()
    {
        return rating_driver;
    }

    public String getRating_taxi()
    {
        return rating_taxi;
    }

    public String getPayment()
    {
        return payment;
    }

    public String getGeoX()
    {
        return GeoX;
    }

    public String getGeoY()
    {
        return GeoY;
    }

    public Integer getRoadNo()
    {
        return RoadNo;
    }

    public void setRoadNo(Integer roadNo)
    {
        RoadNo = roadNo;
    }
}
