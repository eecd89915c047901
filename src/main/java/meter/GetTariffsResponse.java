package meter;

import torrivan.BaseResponse;

/**
 * Answer of the tariffs URL: Result (see ok()), the currency, the price format and the tariffs.
 */
public class GetTariffsResponse extends BaseResponse {
    public String currencySymbol;
    public String currencyCode;
    public String priceFormat;
    public Tariff[] tariffs;
}
