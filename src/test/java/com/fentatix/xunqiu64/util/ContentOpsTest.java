/*
 * Exercises ContentOps filtering and ranking on hand-built JSON arrays: item builds an entry with
 * an id, content and counters, and ids flattens a result to space-separated ids for compact
 * comparison.
 */
package com.fentatix.xunqiu64.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ContentOpsTest {
    private static JSONObject item(int id, String content, int praises, int comments, int plays) throws Exception {
        return new JSONObject().put("id", id).put("content", content).put("praiseCount", praises).put("commentCount", comments).put("playTimes", plays);
    }

    private static String ids(JSONArray array) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < array.length(); i++) out.append(array.optJSONObject(i).optInt("id")).append(' ');
        return out.toString().trim();
    }

    @Test
    public void visibleTweetsKeepOnlyEntriesWithTextOrImage() throws Exception {
        JSONArray tweets = new JSONArray().put(item(1, "  ", 0, 0, 0)).put(item(2, "进球了", 0, 0, 0))
                .put(item(3, "", 0, 0, 0).put("imgUrl", "/media/a.png")).put("not an object").put(item(4, "null", 0, 0, 0));
        // Entry 1 is blank, 4 holds the literal text null and the string is not an object, so only
        // 2 and entry 3, which has an image, remain.
        assertEquals("2 3", ids(ContentOps.visibleTweets(tweets)));
        // Filtering leaves the input array untouched.
        assertEquals(5, tweets.length());
        assertNull(ContentOps.visibleTweets(null));
    }

    @Test
    public void rankedTweetsOrderVisibleOnesByPraisesPlusCommentsKeepingTies() throws Exception {
        JSONArray tweets = new JSONArray().put(item(1, "a", 1, 1, 0)).put(item(2, "b", 0, 5, 0))
                .put(item(3, "", 9, 9, 0)).put(item(4, "c", 2, 0, 0));
        // Scores are praises plus comments: 1 has 2, 2 has 5, 4 has 2, and 3 is dropped as
        // invisible; 2 leads, then 1 and 4 tie and keep input order.
        assertEquals("2 1 4", ids(ContentOps.rankedTweets(tweets)));
        assertEquals("1 2 3 4", ids(tweets));
    }

    @Test
    public void rankedVideosUsePlayCountAfterInteractionsAndSkipNonObjects() throws Exception {
        JSONArray videos = new JSONArray().put(item(1, "", 1, 0, 10)).put(7).put(item(2, "", 0, 1, 50))
                .put(item(3, "", 3, 0, 0)).put(item(4, "", 1, 0, 10));
        // Video ranking ignores text: interactions are 3 for entry 3 and 1 for the others, then
        // plays 50 puts 2 before 1 and 4, which tie fully and keep order; the bare 7 is skipped.
        assertEquals("3 2 1 4", ids(ContentOps.rankedVideos(videos)));
        assertNull(ContentOps.rankedVideos(null));
    }
}
