/*
 * Describes a country taken from a semicolon-separated raw resource and offers lookups over that
 * data. fetchCountries reads the file on each call, skips the header, and keeps only rows whose
 * ISO2 code appears in a language list chosen by type. continentByCountry and countryFromISO2 call
 * it with type 0 and then scan the result. loadImage shows a GIF named after the ISO2 code from a
 * cache folder; when the file is absent it starts a background grab and updates the view on the UI
 * thread afterwards.
 */
package objects;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import gr.iqs.sata_client.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

import map.Storage;

import views.CountryImageGrabber;

public class Country
{
    private String id;
    private String continent;
    private String name;
    private String capital;
    private String iso2;
    private String iso3;
    private String ioc;
    private String tld;
    private String currency;
    private String phone;
    private String utc;
    private String name_de;
    private String capital_de;

    /**
     * The constructor is package-private, so instances come from fetchCountries; its arguments
     * follow the resource's column order, index 0 to 12.
     */
    Country(String id, String continent, String name, String capital, String iso2, String iso3, String ioc, String tld, String currency, String phone, String utc, String name_de, String capital_de)
    {
        this.id = id;
        this.continent = continent;
        this.name = name;
        this.capital = capital;
        this.iso2 = iso2;
        this.iso3 = iso3;
        this.ioc = ioc;
        this.tld = tld;
        this.currency = currency;
        this.phone = phone;
        this.utc = utc;
        this.name_de = name_de;
        this.capital_de = capital_de;
    }

    /**
     * Reads the whole resource on every call with nothing cached, so callers that look up
     * countries in a loop pay for the full parse each time.
     */
    public static ArrayList<Country> fetchCountries(Context ctx, Integer type)
    {
        // check languages that are available in the app and return only
        // the countries that are for those languages
        String[] avl_langs = null;

        // Types 1 and 2 and any unlisted value, including the 0 used by the lookups below, use
        // availableLanguages; types 3 and 4 use langListNew.
        switch (type) {
            case 1:
                avl_langs = ctx.getResources().getStringArray(R.array.availableLanguages);
                break;
            case 2:
                avl_langs = ctx.getResources().getStringArray(R.array.availableLanguages);
                break;
            case 3:
                avl_langs = ctx.getResources().getStringArray(R.array.langListNew);
                break;
            case 4:
                avl_langs = ctx.getResources().getStringArray(R.array.langListNew);
                break;

            default:
                avl_langs = ctx.getResources().getStringArray(R.array.availableLanguages);
                break;
        }

        ArrayList<String> availableLanguages = new ArrayList<>(avl_langs.length);
        for (String c : avl_langs)
        {
            availableLanguages.add(c);
        }

        ArrayList<Country> countries = new ArrayList<>();

        BufferedReader br = null;

        try
        {
            String sCurrentLine;

            InputStream is = ctx.getResources().openRawResource(R.raw.countries);
            br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            Integer line = 0;
            while ((sCurrentLine = br.readLine()) != null)
            {
                // Every data row needs at least thirteen fields, or comps[12] throws. String.split
                // drops trailing empty fields, so a row whose last column is empty is too short.
                String[] comps = sCurrentLine.split(";");
                // the first line is the header
                if (line > 0)
                {
                    Country c = new Country(comps[0], comps[1], comps[2], comps[3], comps[4], comps[5], comps[6],
                            comps[7], comps[8], comps[9], comps[10], comps[11],comps[12]);

                    // This is an exact, case-sensitive match: a code stored as "gr" would not
                    // match a list entry "GR".
                    if(availableLanguages.contains(c.getIso2())) {
                        countries.add(c);
                    }
                }

                line++;
            }
        }
        catch (IOException e)
        {
            // On a read error the exception is printed, and the countries parsed so far are still
            // returned.
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (br != null) br.close();
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }

        return countries;
    }

    /**
     * Matches a case-insensitive substring of the name, and the first hit in file order wins. For
     * example, "ital" matches a name "Italy". With no hit the answer is "EUROPE".
     */
    public static String continentByCountry(String countryName, Context ctx)
    {
        ArrayList<Country> cntrs = fetchCountries(ctx,0);
        for (Country c : cntrs)
        {
            if (c.name.toLowerCase().contains(countryName.toLowerCase())) return c.continent;
        }

        return "EUROPE";
    }

    public String getContinent()
    {
        return continent;
    }

    public void setContinent(String continent)
    {
        this.continent = continent;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getCapital()
    {
        return capital;
    }

    public void setCapital(String capital)
    {
        this.capital = capital;
    }

    public String getIso2()
    {
        return iso2;
    }

    public void setIso2(String iso2)
    {
        this.iso2 = iso2;
    }

    public String getIso3()
    {
        return iso3;
    }

    public void setIso3(String iso3)
    {
        this.iso3 = iso3;
    }

    public String getIoc()
    {
        return ioc;
    }

    public void setIoc(String ioc)
    {
        this.ioc = ioc;
    }

    public String getTld()
    {
        return tld;
    }

    public void setTld(String tld)
    {
        this.tld = tld;
    }

    public String getCurrency()
    {
        return currency;
    }

    public void setCurrency(String currency)
    {
        this.currency = currency;
    }

    public String getPhone()
    {
        return phone;
    }

    public void setPhone(String phone)
    {
        this.phone = phone;
    }

    public String getUtc()
    {
        return utc;
    }

    public void setUtc(String utc)
    {
        this.utc = utc;
    }

    public String getName_de() {
        return name_de;
    }

    public void setName_de(String name_de) {
        this.name_de = name_de;
    }

    public String getCapital_de() {
        return capital_de;
    }

    public void setCapital_de(String capital_de) {
        this.capital_de = capital_de;
    }

    /**
     * Supplies the activity whose UI thread receives the image once a grab finishes.
     */
    public interface LoadImageDelegate
    {
        Activity activity();
    }

    public void loadImage(final ImageView iv, final LoadImageDelegate delegate)
    {
        // Lowercasing with Locale.US keeps the file name independent of the device locale, where
        // Turkish rules, for example, would turn "I" into a dotless i.
        File file = new File(Storage._StorageSDCacheRootFolder + "/" + getIso2().toLowerCase(Locale.US) + ".gif");
        if (file.exists())
        {
            iv.setImageURI(Uri.fromFile(file));
        }
        else
        {
            // The grabber gets the view, the target file and this country, and its callback hands
            // back the file and the view to show.
            new CountryImageGrabber(iv, file, this, new CountryImageGrabber.CountryImageGrabberDelegate()
            {
                @Override
                public void grabbingFinished(final File file, final ImageView iv)
                {
                    // runOnUiThread moves setImageURI onto the UI thread, since Android views may
                    // be changed only there and the callback may run on another thread.
                    delegate.activity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            iv.setImageURI(Uri.fromFile(file));
                        }
                    });
                }
            }).start();
        }
    }

    //Find a country by its ISO2 code, falling back to its name
    public static Country countryFromISO2(Context ctx, String isoCode)
    {
        // Uses two passes so that an ISO2 match anywhere in the list beats any name match. Both
        // passes compare whole strings ignoring case, and only countries kept by the type 0
        // language filter can be found.
        ArrayList<Country> countries = fetchCountries(ctx, 0);
        for (Country country : countries)
        {
            if (country.getIso2().equalsIgnoreCase(isoCode)) return country;
        }

        for (Country country : countries)
        {
            if (country.getName().equalsIgnoreCase(isoCode)) return country;
        }

        // Returns null when neither pass matches, so callers must check the result.
        return null;
    }
}
