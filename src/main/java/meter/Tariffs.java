package meter;

import java.util.ArrayList;
import java.util.List;

/**
 * The tariffs fetched from the server; one of them is marked main.
 */
public class Tariffs {
    private List<Tariff> tariffs = new ArrayList<>();

    public List<Tariff> getTariffs() {
        return tariffs;
    }

    public void setTariffs(List<Tariff> tariffs) {
        this.tariffs = tariffs;
    }

    /**
     * The first tariff marked main, or null when none is.
     */
    public Tariff getMain() {
        for (Tariff tariff : tariffs) {
            if (tariff.isMain()) {
                return tariff;
            }
        }
        return null;
    }
}
