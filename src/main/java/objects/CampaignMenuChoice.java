package objects;

/**
 * One entry of a campaign's menu.
 */
public class CampaignMenuChoice {
    private String name;

    public CampaignMenuChoice(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
