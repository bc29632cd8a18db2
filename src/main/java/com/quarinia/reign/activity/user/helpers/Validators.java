package com.quarinia.reign.activity.user.helpers;

import android.util.Patterns;

public class Validators {

    /**
     * @return true when the text has the form of an email address (name@domain.tld)
     */
    public static boolean validateEmailAddress(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
