/*
 * A sign, given as its type, its text and its extra text.
 */
package routing.mapquest.models;

public class SignIQ {
	public String extraText;
	public String text;
	public String type;
}
