package definitions;

/**
 * Receiver of the country picked in ChooseCountryDialogFragment. The dialog holds one but calls no
 * member of it yet.
 */
public interface CountrySelected {
}
