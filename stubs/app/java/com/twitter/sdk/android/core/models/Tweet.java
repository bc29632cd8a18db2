// Stand-in for the Twitter kit (not served by any registry): a posted status.
package com.twitter.sdk.android.core.models;

public class Tweet {
}
