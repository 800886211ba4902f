// Stand-in for the Facebook SDK's com.facebook.FacebookException (the sign-in service is not served here): the
// error a login reports.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
