// Stand-in for the Facebook SDK (com.facebook.FacebookException): the sign-in/share service can't
// be reached here.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
