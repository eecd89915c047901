package meter;

/**
 * One text of a tariff or extra (a title or description) in one language.
 */
public class Text {
    private String text;
    private String langCode;

    public String getText() {
        return text;
    }

    public String getLangCode() {
        return langCode;
    }
}
