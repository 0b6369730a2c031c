package com.fentatix.xunqiu64.util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Filters and orders tweet and video lists. Every method builds a new array and leaves its input
 * unchanged.
 */
public final class ContentOps {
    private ContentOps() {}

    /** Keeps the tweets with non-blank content or an image; null gives null. */
    public static JSONArray visibleTweets(JSONArray tweets) {
        if (tweets == null) return null;
        JSONArray out = new JSONArray();
        for (int i = 0; i < tweets.length(); i++) {
            JSONObject item = tweets.optJSONObject(i);
            if (item != null && (!blank(item.optString("content")) || !blank(item.optString("imgUrl")))) out.put(item);
        }
        return out;
    }

    /** The visible tweets, most praised plus commented first; ties keep their order. */
    public static JSONArray rankedTweets(JSONArray tweets) {
        return sorted(visibleTweets(tweets), Comparator.comparingInt(ContentOps::interactions).reversed());
    }

    /** The object entries, by praises plus comments, then play count, highest first. */
    public static JSONArray rankedVideos(JSONArray videos) {
        Comparator<JSONObject> order = Comparator.comparingInt(ContentOps::interactions)
                .thenComparingInt(video -> video.optInt("playTimes"));
        return sorted(videos, order.reversed());
    }

    private static JSONArray sorted(JSONArray array, Comparator<JSONObject> order) {
        if (array == null) return null;
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) items.add(item);
        }
        // List.sort is stable, so equal entries stay in their given order.
        items.sort(order);
        return new JSONArray(items);
    }

    private static int interactions(JSONObject item) {
        return item.optInt("praiseCount") + item.optInt("commentCount");
    }

    private static boolean blank(String value) {
        return value == null || value.trim().isEmpty() || "null".equals(value.trim());
    }
}
