package com.amazonaws.mobile.user.signin;

/**
 * Sign-in flows here run through IdentityManager.loginWithProvider, which keeps no state past its
 * result; dispose is the point where a finished sign-in's resources are let go.
 */
public final class SignInManager {

    private SignInManager() {
    }

    /**
     * Nothing is held between sign-ins, so there is nothing to release.
     */
    public static void dispose() {
    }
}
