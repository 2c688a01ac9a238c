package com.u8.sdk.ui;

/**
 * The login screen is not in these files; what is kept here is the login type of the account
 * the game runs under.
 */
public class U8LoginActivity {

    /**
     * Static and unguarded: there is one value per process, read and written from anywhere.
     */
    public static int currentLoginType;
}
