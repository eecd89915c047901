/*
 * Collects the details of one call: the constructor fixes type, driver, pickup point and a result
 * string, and setters fill in destination, road, municipality, customer and call id afterwards.
 */
package meter;

import com.google.android.gms.maps.model.LatLng;

public class CallInfo {
    /**
     * -1 until setCallId is called; customer keeps the same -1 default until setCustomer.
     */
    private int callId=-1;
    private int callType;
    private int driverID;
    private double GeoX,GeoY;
    private String Result;
    private String CallerPhoneNo;
    private double wait_pay,extras_pay,tips_pay,payment_amount,extras_types,amount_calculated,amount_taximeter,amount_driverset;
    private String Comments;
    private int RoadNo,VehType;
    private double GeoX_dest,GeoY_dest;
    private String Destination,RoadName,Municipality;
    private String PelathsName;
    private int customer=-1;

    /**
     * driverID arrives as text and is parsed, so a non-numeric value throws NumberFormatException;
     * a null pickupLocation throws when its fields are read.
     */
    public CallInfo(int callType, String driverID, LatLng pickupLocation, int taxiNo, String taxiShift){
        this.callType=callType;
        this.driverID=Integer.parseInt(driverID);
        // GeoX holds longitude and GeoY latitude, the reverse of LatLng's order.
        this.GeoX=pickupLocation.longitude;
        this.GeoY=pickupLocation.latitude;
        // Result is the taxi number followed directly by the shift: 12 and "B" give "12B", and a
        // null shift gives "12".
        this.Result=String.valueOf(taxiNo);
        if(taxiShift!=null)
            this.Result+=taxiShift;
    }

    public void setDestination(String destination) {
        Destination=destination;
    }

    public void setCustomer(int custid) {
        customer=custid;
    }

    public int getCustomer(){ return customer; }

    public double getGeoY() { return GeoY; }

    public double getGeoX() {
        return GeoX;
    }

    public void setRoadName(String roadName) {
        RoadName=roadName;
    }

    public void setRoadNo(int roadNo) {
        RoadNo=roadNo;
    }

    public void setMunicipality(String municipality) {
        Municipality=municipality;
    }

    public double getGeoX_dest() { return GeoX_dest; }

    public double getGeoY_dest() { return GeoY_dest; }
    public void setGeoY_dest(double GeoY_dest) { this.GeoY_dest=GeoY_dest; }

    public void setGeoX_dest(double geoX_dest) {
        GeoX_dest=geoX_dest;
    }

    public void setCallId(int callId) {
        this.callId=callId;
    }

    public String getPelathsName() {
        return PelathsName;
    }

    public void setPelathsName(String name) {
        PelathsName=name;
    }
}
