/*
 * Holds one campaign of the points scheme as a value filled once through the constructor. There
 * are no setters, so after construction its state changes only through the claims array, which is
 * shared by reference. Callers read the display texts, the claims and the info, terms, share and
 * invite flags through getters.
 */
package objects;

import org.json.JSONArray;

/**
 * A campaign of the points scheme, as the campaigns reply describes it, with its localized texts
 * already chosen. Optional targets that the reply leaves out hold -1 (TargetGroupID -999).
 */
public class Campaign {
    private Integer id;
    private Boolean ShowOnFirstScreen;
    private String CampaignName;
    private String date_start;
    private String date_end;
    private Boolean active;
    private String CampaignURL;
    private String CampaignImg;
    private String CampaignTerms;
    private Integer CampaignType;
    private Integer TargetGroupID;
    private Integer TargetSex;
    private Integer TargetAgeGroup;
    private Double TargetLocationLng;
    private Double TargetLocationLat;
    private Integer TargetLocationDistMeters;
    private Integer TargetUsserGroup;
    private Integer TargetUserRank;
    private Integer pointsToActivate;
    private Integer pointsCost;
    private Integer MultiClaimMaxCount;
    private JSONArray claims;
    private Boolean ParticipateEnabled;
    private Boolean InfoEnabled;
    private Boolean TermsEnabled;
    private Boolean ShareEnabled;
    private Boolean InviteEnabled;
    private String ShareText;
    private String ShareLink;

    /**
     * Takes all 29 values by position in the order of the fields. Many neighbours share a type:
     * the Integer targets, the Boolean flags and the String texts. Arguments in the wrong order
     * therefore still compile and land in the wrong fields. TargetLocationLng comes before
     * TargetLocationLat, so a caller used to latitude-first order must swap them.
     */
    public Campaign(Integer id, Boolean ShowOnFirstScreen, String CampaignName, String date_start, String date_end,
                    Boolean active, String CampaignURL, String CampaignImg, String CampaignTerms, Integer CampaignType,
                    Integer TargetGroupID, Integer TargetSex, Integer TargetAgeGroup, Double TargetLocationLng,
                    Double TargetLocationLat, Integer TargetLocationDistMeters, Integer TargetUsserGroup,
                    Integer TargetUserRank, Integer pointsToActivate, Integer pointsCost, Integer MultiClaimMaxCount,
                    JSONArray claims, Boolean ParticipateEnabled, Boolean InfoEnabled, Boolean TermsEnabled,
                    Boolean ShareEnabled, Boolean InviteEnabled, String ShareText, String ShareLink) {
        this.id = id;
        this.ShowOnFirstScreen = ShowOnFirstScreen;
        this.CampaignName = CampaignName;
        this.date_start = date_start;
        this.date_end = date_end;
        this.active = active;
        this.CampaignURL = CampaignURL;
        this.CampaignImg = CampaignImg;
        this.CampaignTerms = CampaignTerms;
        this.CampaignType = CampaignType;
        this.TargetGroupID = TargetGroupID;
        this.TargetSex = TargetSex;
        this.TargetAgeGroup = TargetAgeGroup;
        this.TargetLocationLng = TargetLocationLng;
        this.TargetLocationLat = TargetLocationLat;
        this.TargetLocationDistMeters = TargetLocationDistMeters;
        this.TargetUsserGroup = TargetUsserGroup;
        this.TargetUserRank = TargetUserRank;
        this.pointsToActivate = pointsToActivate;
        this.pointsCost = pointsCost;
        this.MultiClaimMaxCount = MultiClaimMaxCount;
        // Stores the array reference itself, not a copy, so changes made through the caller's
        // reference are seen through getClaims(), and the other way round.
        this.claims = claims;
        this.ParticipateEnabled = ParticipateEnabled;
        this.InfoEnabled = InfoEnabled;
        this.TermsEnabled = TermsEnabled;
        this.ShareEnabled = ShareEnabled;
        this.InviteEnabled = InviteEnabled;
        this.ShareText = ShareText;
        this.ShareLink = ShareLink;
    }

    /**
     * The id field is exposed under the name getCampaignID.
     */
    public Integer getCampaignID() {
        return id;
    }

    public String getCampaignName() {
        return CampaignName;
    }

    public String getCampaignImg() {
        return CampaignImg;
    }

    /** The user's claims of this campaign; empty when never claimed. */
    public JSONArray getClaims() {
        return claims;
    }
    public String getCampaignURL() {
        return CampaignURL;
    }

    public String getCampaignTerms() {
        return CampaignTerms;
    }

    /**
     * The flags are boxed Booleans and can be null. Unboxing a null one in a condition throws
     * NullPointerException, so compare with Boolean.TRUE where the value may be absent.
     */
    public Boolean getInfoEnabled() {
        return InfoEnabled;
    }

    public Boolean getTermsEnabled() {
        return TermsEnabled;
    }

    public Boolean getShareEnabled() {
        return ShareEnabled;
    }

    public Boolean getInviteEnabled() {
        return InviteEnabled;
    }

    public String getShareText() {
        return ShareText;
    }

    public String getShareLink() {
        return ShareLink;
    }
}
