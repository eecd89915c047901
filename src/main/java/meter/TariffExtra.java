/*
 * Describes one extra charge of a tariff. Its type chooses which rate applies, a flat fare, a
 * fraction, a rate per second or a rate per metre, and getPrintableFare formats that rate for
 * display. The two nested enums carry integer ids and convert to and from JSON through
 * DataContractSerialization, so JSON holds numbers rather than constant names.
 * Fare.addRequiredExtras adds the extras marked required to a ride.
 */
package meter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import datacontractserialization.DataContractSerialization;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Locale;

import misc.RegionalSettings;

public class TariffExtra {
    private int id;
    /**
     * Fare.addRequiredExtras adds extras with this flag to a ride's list unless that instance is
     * already there.
     */
    private boolean required;
    private boolean fixed;
    private boolean multiple;
    private TariffExtraType type;
    /**
     * Flat amount for most types, but a fraction for PERCENT, where 0.25 prints as "25%".
     */
    private float fare;
    private int amountType;
    private float minSpeed;
    private float maxSpeed;
    /**
     * Rate per second; getPrintableFare multiplies it by 3600 to show an hourly rate.
     */
    private float farePerSecond;
    /**
     * Rate per metre; getPrintableFare scales it to a km or a mile.
     */
    private float farePerDistance;

    private boolean isTip;
    private boolean include_intips;
    /**
     * Stays ONLY_AS_EXTRA unless set otherwise.
     */
    private TarrifExtraShowType showType=TarrifExtraShowType.ONLY_AS_EXTRA;

    public enum TarrifExtraShowType implements DataContractSerialization.EnumWithIdUtils.EnumWithId, JsonDeserializer<TarrifExtraShowType>, JsonSerializer {
        ONLY_AS_EXTRA(0),
        EMBED_TO_AMOUNT(1),
        EMBED_TO_AMOUNT_AND_EXTRAS(2);

        /**
         * The integer written to and read from JSON for this constant.
         */
        private final int id;

        @Override
        public int getNumber() {
            return id;
        }

        @Override
        public DataContractSerialization.EnumWithIdUtils.EnumWithId defaultValue() {
            return TarrifExtraShowType.ONLY_AS_EXTRA;
        }

        TarrifExtraShowType(int id) {
            this.id = id;
        }

        @Override
        public TarrifExtraShowType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Reads the element as an int and maps it to the constant with that id through
            // EnumWithIdUtils.fromId.
            return (TarrifExtraShowType) DataContractSerialization.EnumWithIdUtils.fromId(TarrifExtraShowType.class, json.getAsInt());
        }

        @Override
        public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
            return DataContractSerialization.serialize(src, typeOfSrc, context);
        }
    }

    public boolean isTip() {
        return isTip;
    }

    public void setTip(boolean tip) {
        isTip = tip;
    }

    public boolean isInclude_intips() {
        return include_intips;
    }

    public int getId() {
        return id;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isFixed() {
        return fixed;
    }

    public int getAmountType() {
        return amountType;
    }

    public float getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(float maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public float getMinSpeed() {
        return minSpeed;
    }

    public void setMinSpeed(float minSpeed) {
        this.minSpeed = minSpeed;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public void setType(TariffExtraType type) {
        this.type = type;
    }

    public TariffExtraType getType() {
        return type;
    }

    private List<Text> descriptions;

    public List<Text> getDescriptions() {
        return descriptions;
    }

    public void setDescriptions(List<Text> descriptions) {
        this.descriptions = descriptions;
    }

    public float getFare() {
        return fare;
    }

    public void setFare(float fare) {
        this.fare = fare;
    }

    public float getFarePerDistance() {
        return farePerDistance;
    }

    public void setFarePerDistance(float farePerDistance) {
        this.farePerDistance = farePerDistance;
    }

    /**
     * Returns the first description in currentLanguage, otherwise the first description; an empty
     * list throws.
     */
    public String getDescription(String currentLanguage) {
        for (Text text : descriptions) {
            if (text.getLangCode().equals(currentLanguage)) {
                return text.getText();
            }
        }

        return descriptions.get(0).getText();
    }

    public String getPrintableFare(RegionalSettings.UnitSystem unitSystem) {
        if (type == TariffExtraType.PER_SECOND || type == TariffExtraType.SPEED_REPLACE_PER_HOUR) {
            // Hourly rate for the time-based types: farePerSecond 0.005 gives 0.005 × 3600 = 18,
            // printed "18.00/h".
            return String.format(Locale.US, "%.2f/h", farePerSecond * 60 * 60);
        } else if (type == TariffExtraType.PER_METER) {
            // The rate per metre is multiplied by the metres in a km or in a mile; for example,
            // 0.0005 prints "0.50/km" or "0.80/mi".
            boolean metric = unitSystem.equals(RegionalSettings.UnitSystem.METRIC);
            float metresPerUnit = metric ? 1000 : 1 / RegionalSettings.UnitSystem.metresToMiles(1, false);
            return String.format(Locale.US, "%.2f/%s", farePerDistance * metresPerUnit, metric ? "km" : "mi");
        } else if (type == TariffExtraType.PERCENT) {
            // The cast truncates: 0.129 gives 12.9 and prints "12%".
            return String.format(Locale.US, "%d%%", (int) (fare * 100));
        } else {
            // FIXED and USER_DEFINED show the flat fare, so 1.5 prints as "1.50".
            return String.format(Locale.US, "%.2f", fare);
        }
    }

    public boolean isMultiple() {
        return multiple;
    }

    public void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }

    public float getFarePerSecond() {
        return farePerSecond;
    }

    public void setFarePerSecond(float farePerSecond) {
        this.farePerSecond = farePerSecond;
    }

    public TarrifExtraShowType getShowType() {
        return showType;
    }

    public void setShowType(TarrifExtraShowType showmode) {
        this.showType=showmode;
    }

    /**
     * Ids 0 to 5 are the JSON values, defaultValue answers FIXED, and deserialize maps an int to a
     * constant the same way as TarrifExtraShowType.
     */
    public enum TariffExtraType implements DataContractSerialization.EnumWithIdUtils.EnumWithId, JsonDeserializer<TariffExtraType>, JsonSerializer {

        FIXED(0),
        PER_METER(1),
        PER_SECOND(2),
        USER_DEFINED(3),
        PERCENT(4),
        SPEED_REPLACE_PER_HOUR(5);

        private final int id;

        @Override
        public int getNumber() {
            return id;
        }

        @Override
        public DataContractSerialization.EnumWithIdUtils.EnumWithId defaultValue() {
            return TariffExtraType.FIXED;
        }

        TariffExtraType(int id) {
            this.id = id;
        }

        @Override
        public TariffExtraType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return (TariffExtraType) DataContractSerialization.EnumWithIdUtils.fromId(TariffExtraType.class, json.getAsInt());
        }

        @Override
        public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
            return DataContractSerialization.serialize(src, typeOfSrc, context);
        }

    }

}
