/*
 * Supplies Go-Zone content: a fixed pair of video entries built from localized string and drawable
 * resources, and a FAQ list parsed with Gson from a bundled JSON file read through JsonHelper.
 * Each call builds and returns a new list, so callers may change what they get back.
 */
package com.quarinia.reign.helpers;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.quarinia.reign.R;
import com.quarinia.reign.models.GoZoneFaq;
import com.quarinia.reign.models.GoZoneVideo;

import java.util.ArrayList;
import java.util.Arrays;

public class GoZoneHelper {

    public static final String TAG = GoZoneHelper.class.getSimpleName();
    private static final String GO_ZONE_FAQS_FILENAME = "res/raw/go_zone_faqs.json";

    public static ArrayList<GoZoneVideo> getGoZoneVideoDetails(Context con) {
        ArrayList<GoZoneVideo> videos = new ArrayList<GoZoneVideo>();
        // The videos are always returned in the same order, the 05 entry first and the 06 entry
        // second. Each entry takes a title, a description, two identifier strings and a thumbnail
        // drawable.
        GoZoneVideo gz05 = new GoZoneVideo(con.getString(R.string.go_zone_about_video_title),
                con.getString(R.string.go_zone_about_video_description), "GZ05", "gz05", R.drawable.go_zone_video_thumb_05);
        GoZoneVideo gz06 = new GoZoneVideo(con.getString(R.string.go_zone_your_video_title),
                con.getString(R.string.go_zone_your_video_description), "GZ06", "gz06", R.drawable.go_zone_video_thumb_06);
        videos.add(gz05);
        videos.add(gz06);
        return videos;
    }

    public static ArrayList<GoZoneFaq> getGoZoneFAQs() {

        ArrayList<GoZoneFaq> faqs;
        String goZoneFaqsJson = JsonHelper.readJsonFile(GoZoneHelper.GO_ZONE_FAQS_FILENAME);

        // Starts as an empty array, so an empty file read ends as an empty list instead of
        // skipping the list step.
        GoZoneFaq[] faqArray = new GoZoneFaq[0];

        if (!goZoneFaqsJson.equals("")) {
            Gson gson = new Gson();
            faqArray = gson.fromJson(goZoneFaqsJson, GoZoneFaq[].class);
        } else {
            Log.w(TAG, "Empty string read from Go-Zone FAQs file.");
        }

        // Copied into a new ArrayList because Arrays.asList returns a fixed-size view that callers
        // could not add to or remove from.
        faqs = new ArrayList<GoZoneFaq>(Arrays.asList(faqArray));

        return faqs;
    }

}
