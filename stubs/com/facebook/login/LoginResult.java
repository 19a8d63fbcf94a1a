// Stand-in for the Facebook Android SDK's LoginResult. The project reads nothing from it.
package com.facebook.login;

public class LoginResult {
}
