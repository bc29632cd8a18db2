package com.quarinia.reign.activity.user.controllers;

import com.quarinia.reign.R;
import com.quarinia.reign.activity.user.helpers.Validators;

/**
 * Validates EditText input for email, password, etc.
 */
public class SignUpController {

    /**
     * Validate the name entered
     * @param name Name entered in the name EditText
     * @return R.string indicator for the validated input OR 0 if input is correct
     */
    public static int validateName(String name) {
        // Returns 0 when the name is valid, otherwise a string resource id, so callers treat any
        // nonzero result as an error. Only an empty string fails, and a null name throws on
        // length().
        int message_res = 0;
        if (name.length() < 1) {
            message_res = R.string.error_too_short;
        }
        return message_res;
    }

    /**
     * Validate the email entered
     * @param email Email entered in the email EditText
     * @return R.string indicator for the validated input OR 0 if input is correct
     */
    public static int validateEmail(String email) {
        // Anything shorter than 5 characters fails without reaching Validators, because || stops
        // at the first true operand.
        int message_res = 0;
        /* check length and format */
        if (
                email.length() < 5 ||
                        (!Validators.validateEmailAddress(email))
        ) {
            message_res = R.string.error_invalid_email;
        }
        return message_res;
    }

    /**
     * Validate the password entered
     * @param password Password entered in the first password EditText
     * @return R.string indicator for the validated input OR 0 if input is correct
     */
    public static int validatePassword(String password) {
        int message_res = 0;
        // The limit is inclusive, so 8 characters pass and 7 fail.
        if (password.length() < 8) {
            message_res = R.string.error_too_short;
        }
        return message_res;
    }

    /**
     * Validate that password and verify passwords entered match
     * @param password password entered in the password EditText
     * @param verify verify entered in the re-enter password EditText
     * @return R.string indicator for the validated input OR 0 if input is correct
     */
    public static int validateVerify(String password, String verify) {
        // An empty verify field reports a mismatch even when the password is also empty. equals()
        // is exact, so case and trailing spaces count.
        int message_res = 0;
        /* check length and match */
        if (verify.length() < 1 || !password.equals(verify)) {
            message_res = R.string.error_verify_mismatch;
        }
        return message_res;
    }
}
