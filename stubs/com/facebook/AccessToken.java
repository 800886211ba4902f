// Stand-in for the Facebook SDK's com.facebook.AccessToken (the sign-in service is not served here). Nobody is
// ever signed in, so there is never a current token.
package com.facebook;

public final class AccessToken {

    private AccessToken() {
    }

    public static AccessToken getCurrentAccessToken() {
        return null;
    }
}
