/*
 * Gives GraphHopper turn-instruction text built from Android string resources, so the narratives
 * built in convertToBaseRouteResponse use the app's own wording. tr maps known instruction keys to
 * resource strings and returns any other key unchanged. The remaining Translation methods report
 * English and an empty map.
 */
package routing.graphhopper;

import android.content.Context;

import com.graphhopper.util.Translation;
import com.lanleza.miscutils.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TranslationImpl implements Translation 
{
	private final WeakReference<Context> context;
	TranslationImpl (Context context)
	{
		this.context = new WeakReference<Context>(context);
	}
	
	/**
	 * continue_onto appends ONTO and params[0] wrapped in <strong>; e.g. with Main St it yields
	 * the continue text, ONTO and <strong>Main St</strong>.
	 */
	public String tr (String key, Object... params)
	{
		String ret = ""; 
		switch (key) 
		{
		case "continue": 
			ret = context.get().getString(R.string.turn_type_continue_straight);
			break;
		case "continue_onto":  
			ret = context.get().getString(R.string.turn_type_continue_straight) + " " + context.get().getString(R.string.ONTO) + " <strong>" + params[0] + "</strong>";
			break;
		case "turn_sharp_left": 
			ret = context.get().getString(R.string.turn_type_sharp_left);
			break;
		case "turn_left":
			ret = context.get().getString(R.string.turn_type_left);
			break;
		case "turn_slight_left":
			ret = context.get().getString(R.string.turn_type_slight_left);
			break;
		case "turn_slight_right":
			ret = context.get().getString(R.string.turn_type_slight_right);
			break;
		case "turn_right":
			ret = context.get().getString(R.string.turn_type_right);
			break;
		case "turn_sharp_right":
			ret = context.get().getString(R.string.turn_type_sharp_right);
			break;
		};

		// turn_onto is handled outside the switch and needs two params: the first goes before ONTO
		// and the second inside <strong>.
		if (key.equals("turn_onto"))
		{
			ret = params[0] + " " + context.get().getString(R.string.ONTO) + " <strong>" + params[1] + "</strong>";
		}
		 
		// fall back to the key itself when there is no translation
		return ret.isEmpty() ? key : ret;
	}

	@Override
	public Map<String, String> asMap() {
		return new HashMap<String, String>();
	}

	@Override
	public Locale getLocale() {
		return Locale.ENGLISH;
	}

	@Override
	public String getLanguage() {
		return "en";
	}
	

}
