/*
 * Holds one name under the "el" and "en" language codes, mapped from JSON by Gson.
 */
package map.models;

import com.google.gson.annotations.SerializedName;

public class Names {

    @SerializedName("el")
    private String el;
    @SerializedName("en")
    private String en;

    public String getEn() {
        return en;
    }

    public void setEn(String en) {
        this.en = en;
    }

    public String getEl() {
        return el;
    }

    public void setEl(String el) {
        this.el = el;
    }

    /**
     * Any other code falls back to en; a null code throws NullPointerException, as a switch on a
     * String does.
     */
    public String get(String currentLanguage) {
        switch (currentLanguage) {
            case "en":
                return en;
            case "el":
                return el;
            default:
                return en;
        }
    }

}
