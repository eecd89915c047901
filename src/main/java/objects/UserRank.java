package objects;

/**
 * The user's rank in the points scheme and the points behind it; points_for_cash is
 * points_total - points_used.
 */
public class UserRank {
    private Integer rank_id;
    private String RankName;
    private String RankName_EN;
    private String RankName_EL;
    private String image_url;
    private Integer pointsMin;
    private Integer pointsMax;
    private Integer points_total;
    private Integer points_for_cash;
    private Integer points_used;

    public UserRank(Integer rank_id, String RankName, String RankName_EN, String RankName_EL, String image_url,
                    Integer pointsMin, Integer pointsMax, Integer points_total, Integer points_for_cash, Integer points_used) {
        this.rank_id = rank_id;
        this.RankName = RankName;
        this.RankName_EN = RankName_EN;
        this.RankName_EL = RankName_EL;
        this.image_url = image_url;
        this.pointsMin = pointsMin;
        this.pointsMax = pointsMax;
        this.points_total = points_total;
        this.points_for_cash = points_for_cash;
        this.points_used = points_used;
    }

    /** Null when the user has no rank yet. */
    public Integer getRank_id() {
        return rank_id;
    }
}
