/*
 * Contract for enums that build a display string from an Android Context.
 */
package com.quarinia.reign.enums;

import android.content.Context;

public interface LocalizedEnum {
    String toString(Context context);
}
