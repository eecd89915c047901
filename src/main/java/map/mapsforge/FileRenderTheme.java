/*
 * Supplies a Mapsforge render theme from an input stream that is already open, together with an
 * optional menu callback and an empty relative path prefix.
 */
package map.mapsforge;

import java.io.FileNotFoundException;
import java.io.InputStream;

import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;

public class FileRenderTheme implements XmlRenderTheme{

    private final InputStream inputStream;
    private final XmlRenderThemeMenuCallback menuCallback;

    public FileRenderTheme(InputStream is, XmlRenderThemeMenuCallback callback){
        this.inputStream = is;
        this.menuCallback = callback;
    }


    @Override
    public XmlRenderThemeMenuCallback getMenuCallback() {
        return this.menuCallback;
    }

    @Override
    public String getRelativePathPrefix() {
        return "";
    }

    @Override
    public InputStream getRenderThemeAsStream() throws FileNotFoundException {
        // Returns the stream instance given to the constructor on every call rather than opening a
        // new one.
        return this.inputStream;
    }

}
