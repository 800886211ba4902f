// Stand-in for the Facebook SDK's com.facebook.login.LoginResult (the sign-in service is not served here): the
// type of a successful login, of which none ever happens.
package com.facebook.login;

public class LoginResult {

    private LoginResult() {
    }
}
