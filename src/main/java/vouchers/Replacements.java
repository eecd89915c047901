/*
 * Describes the template image, its original size and location, together with the replacements
 * whose coordinates are given in that original size.
 */
package vouchers;

public class Replacements
{
	private int image_width;
	private int image_height;
	private String image_url;
	
	Replacement[] replacements;
	
	public Replacement[] getReplacements() { return replacements; }
	
    /**
     * Width over height in float, e.g. 800 by 400 gives 2.0.
     */
    public float getRatio()
    {
    	return image_width / (float)image_height;
    }
    
    public float getImageWidth() { return image_width; }
    
    public String getImageUrl() { return image_url; }
    
    /**
     * Exact name match; the first hit wins and null means no match.
     */
    public Replacement replacementForName(String replacementName)
    {
    	for (Replacement replacement : replacements)
    	{
    		if (replacement.getName().equals(replacementName))
    			return replacement;
    	}
    	
    	return null;
    }

	public float getImageHeight() { return image_height; }
}
