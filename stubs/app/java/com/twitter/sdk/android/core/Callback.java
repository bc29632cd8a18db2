// Stand-in for the Twitter kit (not served by any registry): the result callback type.
package com.twitter.sdk.android.core;

public abstract class Callback<T> {
}
