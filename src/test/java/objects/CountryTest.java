/*
 * Checks the country table against the app's string-array resources under Robolectric.
 * fetchCountries must return exactly the codes of langListNew for argument 4 and of
 * availableLanguages for argument 1, and countryFromISO2 must resolve a code or a name and give
 * null for an unknown code.
 */
package objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import gr.iqs.sata_client.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CountryTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Sorts the ISO2 codes with a null comparator, which is natural order, so the comparison
     * ignores the order in which either list was built.
     */
    private static List<String> codes(List<Country> countries) {
        List<String> codes = new ArrayList<>();
        for (Country country : countries)
            codes.add(country.getIso2());
        codes.sort(null);
        return codes;
    }

    @Test
    public void tableGivesACountryForEveryListedCode() {
        List<String> languages = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.langListNew)));
        languages.sort(null);
        assertEquals(languages, codes(Country.fetchCountries(context, 4)));

        List<String> available = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.availableLanguages)));
        available.sort(null);
        assertEquals(available, codes(Country.fetchCountries(context, 1)));
    }

    @Test
    public void countryFoundByCodeThenByName() {
        Country greece = Country.countryFromISO2(context, "gr");
        assertEquals("Greece", greece.getName());
        assertEquals("+30", greece.getPhone());
        // A lower-case country name, not a two-letter code, still resolves, here to SA.
        assertEquals("SA", Country.countryFromISO2(context, "saudi arabia").getIso2());
        assertNull(Country.countryFromISO2(context, "xx"));
    }
}
