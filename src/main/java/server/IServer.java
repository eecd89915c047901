package server;

import android.content.Context;
import android.widget.ImageView;

/**
 * A dispatch server the driver may be logged in to. Voice mails are uploaded to and played from
 * its web server.
 */
public interface IServer {
    boolean isLoggedIn();

    /**
     * Base URL of the web server, ending in "/".
     */
    String getWebSrv_Url();

    String getDriverId();

    String getTaxiNumber();

    /**
     * Shows the server's image (its logo) in the given view.
     */
    void getImage(Context context, ImageView imageView);
}
