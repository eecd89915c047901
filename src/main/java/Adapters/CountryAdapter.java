/*
 * Fills a country list where each row normally shows the country's name, but in view types 3 and
 * 4, nine known countries are shown under a language label drawn from string resources instead.
 * The row view itself comes from ArrayAdapter's default getView, which inflates or reuses it, and
 * this class then overwrites its text. Name matching is case-insensitive and goes through an
 * integer index: first from name to index, then from index to string resource.
 */
package Adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import gr.iqs.sata_client.R;

import java.util.ArrayList;

import objects.Country;

public class CountryAdapter extends ArrayAdapter<Country> {
    /**
     * The same list passed to the superclass, indexed by position in getView.
     */
    private ArrayList<Country> countries;
    private int type;

    /**
     * viewType is unboxed into an int, so it must not be null; it is fixed for the adapter's life
     * and picks the labelling rule in getView.
     */
    public CountryAdapter(Context context, int resource, ArrayList<Country> objects, Integer viewType) {
        super(context, resource, objects);
        this.countries = objects;
        this.type = viewType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Letting the superclass create or recycle the view keeps its default binding, which the
        // text set below then replaces.
        View v = super.getView(position, convertView, parent);
        Country country_i = countries.get(position);
        // A null entry leaves the view as the superclass bound it.
        if (country_i != null) {
            TextView country_name = (TextView) v.findViewById(R.id.register_country_name);
            // If the layout has no view with this id, the row keeps the superclass's text and no
            // relabelling happens.
            if (country_name != null) {
                String name = country_i.getName();
                int pos;
                // Types 3 and 4 apply the language labels; every other type shows the raw name.
                switch (type) {
                    case 3:
                        // name must be non-null here because it is lowercased; the lowercasing
                        // lets "Greece", "GREECE" and "greece" all reach index 0.
                        switch (name.toLowerCase()) {
                            case "greece":
                                pos = 0;
                                break;
                            case "romania":
                                pos = 1;
                                break;
                            case "united states":
                                pos = 2;
                                break;
                            case "united kingdom":
                                pos = 3;
                                break;
                            case "germany":
                                pos = 4;
                                break;
                            case "spain":
                                pos = 5;
                                break;
                            case "turkey":
                                pos = 6;
                                break;
                            case "bulgaria":
                                pos = 7;
                                break;
                            case "saudi arabia":
                                pos = 8;
                                break;
                            default:
                                // -1 marks a country outside the nine and sends it to the default
                                // branch of the next switch.
                                pos = -1;
                        }
                        // Turns the index into a resource label: "United Kingdom" lowercases to
                        // "united kingdom", gets index 3 and is shown with R.string.english, while
                        // "United States" gets index 2 and R.string.englishUS. getText reads the
                        // current resources on every call, so the label follows the app's locale.
                        switch (pos) {
                            case 0:
                                country_name.setText(getContext().getResources().getText(R.string.greek)); //Ελληνικά
                                break;
                            case 1:
                                country_name.setText(getContext().getResources().getText(R.string.romanian)); //Ρουμανικά
                                break;
                            case 2:
                                country_name.setText(getContext().getResources().getText(R.string.englishUS)); //Αμερικάνικα
                                break;
                            case 3:
                                country_name.setText(getContext().getResources().getText(R.string.english)); //Αγγλικά
                                break;
                            case 4:
                                country_name.setText(getContext().getResources().getText(R.string.german)); //Γερμανικά
                                break;
                            case 5:
                                country_name.setText(getContext().getResources().getText(R.string.spanish)); //Ισπανικά
                                break;
                            case 6:
                                country_name.setText(getContext().getResources().getText(R.string.turkish)); //Τούρκικα
                                break;
                            case 7:
                                country_name.setText(getContext().getResources().getText(R.string.bulgarian)); //Βουλγαρικά
                                break;
                            case 8:
                                country_name.setText(getContext().getResources().getText(R.string.arabian)); //Αραβικά
                                break;
                            default:
                                // Countries outside the nine fall back to their own name, with its
                                // case unchanged.
                                country_name.setText(name);
                        }
                        break;
                    // Type 4 repeats the type 3 mapping entry for entry, so a country added to one
                    // list is not picked up by the other unless it is copied there too.
                    case 4:
                        switch (name.toLowerCase()) {
                            case "greece":
                                pos = 0;
                                break;
                            case "romania":
                                pos = 1;
                                break;
                            case "united states":
                                pos = 2;
                                break;
                            case "united kingdom":
                                pos = 3;
                                break;
                            case "germany":
                                pos = 4;
                                break;
                            case "spain":
                                pos = 5;
                                break;
                            case "turkey":
                                pos = 6;
                                break;
                            case "bulgaria":
                                pos = 7;
                                break;
                            case "saudi arabia":
                                pos = 8;
                                break;
                            default:
                                pos = -1;
                        }
                        switch (pos) {
                            case 0:
                                country_name.setText(getContext().getResources().getText(R.string.greek)); //Ελληνικά
                                break;
                            case 1:
                                country_name.setText(getContext().getResources().getText(R.string.romanian)); //Ρουμανικά
                                break;
                            case 2:
                                country_name.setText(getContext().getResources().getText(R.string.englishUS)); //Αμερικάνικα
                                break;
                            case 3:
                                country_name.setText(getContext().getResources().getText(R.string.english)); //Αγγλικά
                                break;
                            case 4:
                                country_name.setText(getContext().getResources().getText(R.string.german)); //Γερμανικά
                                break;
                            case 5:
                                country_name.setText(getContext().getResources().getText(R.string.spanish)); //Ισπανικά
                                break;
                            case 6:
                                country_name.setText(getContext().getResources().getText(R.string.turkish)); //Τούρκικα
                                break;
                            case 7:
                                country_name.setText(getContext().getResources().getText(R.string.bulgarian)); //Βουλγαρικά
                                break;
                            case 8:
                                country_name.setText(getContext().getResources().getText(R.string.arabian)); //Αραβικά
                                break;
                            default:
                                country_name.setText(name);
                        }
                        break;
                    // Any other type skips the mapping and shows the name as stored.
                    default:
                        country_name.setText(name);
                }

            }
        }
        // The returned view is the superclass's, possibly recycled, with its text replaced only
        // when the checks above passed.
        return v;
    }

}
