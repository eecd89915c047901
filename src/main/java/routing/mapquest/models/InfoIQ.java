/*
 * Status of a route answer: a numeric code and its message strings.
 */
package routing.mapquest.models;

import java.util.List;

public class InfoIQ {
	public int statusCode;
	public List<String> messages;
}
