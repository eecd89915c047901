/*
 * Loads typefaces from app assets once per path and keeps them in a map owned by a lazily created
 * shared instance, so later calls with the same path reuse the same object.
 */
package misc;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public class TypefaceManager
{
    private HashMap<String, Typeface> cache;

    private static TypefaceManager _instance = null;

    public static void Init()
    {
        _instance = new TypefaceManager();
    }

    TypefaceManager()
    {
        cache = new HashMap<>();
    }

    public static Typeface getTypeface(Context ctx, String path)
    {
        Typeface tp = sharedInstance().cache.get(path);
        if (tp == null)
        {
            try
            {
                tp = Typeface.createFromAsset(ctx.getAssets(), path);
            }
            catch (Exception e)
            {
                // A path that fails to load is cached as the default typeface, so it is never
                // retried.
                tp = Typeface.DEFAULT;
            }
            sharedInstance().cache.put(path, tp);
        }

        return tp;
    }

    private static TypefaceManager sharedInstance()
    {
        if (_instance == null)
        {
            Init();
        }

        return _instance;
    }
}
