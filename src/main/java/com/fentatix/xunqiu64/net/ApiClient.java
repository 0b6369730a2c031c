/*
 * Every call builds a request body, posts it to the server address and parses the JSON reply. The
 * public methods name one endpoint each and pass their fields, as alternating name and value
 * entries, to call (URL-encoded form) or upload (multipart). Both paths put the session pairs
 * first and finish in send, which makes a new connection for each request and returns the reply
 * text for parse. login is the one caller that reads the reply itself. The server address is read
 * again for each request and each media URL, so changing the property affects only later calls.
 */
package com.fentatix.xunqiu64.net;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The backend's calls, one static method each. Every call posts the session (user id, token,
 * device id, version) with its own fields to {server}/api/{name} and returns the server's JSON;
 * a network or HTTP failure throws. The server address is the system property xunqiu.api.
 */
public final class ApiClient {
    private ApiClient() {}

    /** Reports upload progress: percent of the body written, bytes sent and the total. */
    public interface Progress {
        /**
         * Called on the thread that made the upload call, after each chunk is written, so a
         * listener that updates views must post to the UI thread itself.
         */
        void onProgress(int percent, long sent, long total);
    }

    /**
     * Falls back to the loopback address when the property is unset; the test base sets it to its
     * stub's port before launching the app.
     */
    private static String server() {
        return System.getProperty("xunqiu.api", "http://127.0.0.1:8080");
    }

    /**
     * Sends no session, so the body holds only phone and password. A reply without success true
     * becomes a failure carrying the server's msg or the fallback text. On success the raw body is
     * kept next to userId and token.
     */
    public static LoginResult login(String phone, String password) throws IOException {
        String body = post("login", form(null, "phone", phone, "password", password));
        JSONObject json = parse(body);
        if (!isSuccess(json)) return LoginResult.failure(messageOf(json, "登录失败"));
        JSONObject data = json.optJSONObject("data");
        return LoginResult.success(data.optString("userId"), data.optString("token"), body);
    }

    /**
     * Null, a missing key or any value other than true counts as failure.
     */
    public static boolean isSuccess(JSONObject json) {
        return json != null && json.optBoolean("success");
    }

    /**
     * The literal text null is treated like a blank msg. Example: a msg of "  " or "null" returns
     * the fallback, and " ok " returns "ok".
     */
    public static String messageOf(JSONObject json, String fallback) {
        String msg = json == null ? "" : json.optString("msg", "").trim();
        return msg.isEmpty() || "null".equals(msg) ? fallback : msg;
    }

    /**
     * Blank or "null" input gives the empty string, and http or https URLs pass through unchanged.
     * Anything else is joined to the server root with one slash added only when it is missing:
     * "img/a.jpg" and "/img/a.jpg" both become server() + "/img/a.jpg".
     */
    public static String normalizeMediaUrl(String url) {
        if (url == null || url.trim().isEmpty() || "null".equals(url.trim())) return "";
        String value = url.trim();
        if (value.startsWith("http://") || value.startsWith("https://")) return value;
        return server() + (value.startsWith("/") ? "" : "/") + value;
    }

    /**
     * Each method down to the championship calls is one form post through call. The wire names are
     * the string literals, not the Java parameter names: tweets use tId and users use targetId, so
     * renaming a parameter changes nothing on the wire.
     */
    public static JSONObject getMyTeams(AuthSession s) throws IOException { return call(s, "getMyTeams"); }
    public static JSONObject getSchedule(AuthSession s, int count) throws IOException { return call(s, "getSchedule", "count", count); }
    public static JSONObject getTeamSchedule(AuthSession s, int teamId) throws IOException { return call(s, "getTeamSchedule", "teamId", teamId); }
    public static JSONObject getMatchDetail(AuthSession s, int matchId) throws IOException { return call(s, "getMatchDetail", "matchId", matchId); }
    public static JSONObject getMatchEvents(AuthSession s, int matchId) throws IOException { return call(s, "getMatchEvents", "matchId", matchId); }
    public static JSONObject getMatchMembers(AuthSession s, int matchId) throws IOException { return call(s, "getMatchMembers", "matchId", matchId); }
    public static JSONObject signUpMatch(AuthSession s, int matchId, int teamId) throws IOException { return call(s, "signUpMatch", "matchId", matchId, "teamId", teamId); }
    public static JSONObject leaveMatch(AuthSession s, int matchId, int teamId, String reason) throws IOException { return call(s, "leaveMatch", "matchId", matchId, "teamId", teamId, "reason", reason); }
    public static JSONObject pendingMatch(AuthSession s, int matchId, int teamId) throws IOException { return call(s, "pendingMatch", "matchId", matchId, "teamId", teamId); }
    /**
     * form turns ints and booleans into text with String.valueOf, so revoke goes out as true or
     * false.
     */
    public static JSONObject attendMatch(AuthSession s, int matchId, boolean revoke) throws IOException { return call(s, "attendMatch", "matchId", matchId, "revoke", revoke); }

    /**
     * The parameter names differ from the wire names here: time is sent as matchTime, pitch as
     * pitchName and desc as description.
     */
    public static JSONObject createActivity(AuthSession s, String teamId, String title, String time, String pitch, String desc) throws IOException {
        return call(s, "createActivity", "teamId", teamId, "title", title, "matchTime", time, "pitchName", pitch, "description", desc);
    }

    public static JSONObject getNewestTweets(AuthSession s, int count) throws IOException { return call(s, "getNewestTweets", "count", count); }
    public static JSONObject getChoiceTweets(AuthSession s, int count) throws IOException { return call(s, "getChoiceTweets", "count", count); }
    public static JSONObject getUserTweets(AuthSession s, String userId, int count) throws IOException { return call(s, "getUserTweets", "targetId", userId, "count", count); }
    public static JSONObject getTweetComments(AuthSession s, int tweetId, int count) throws IOException { return call(s, "getTweetComments", "tId", tweetId, "count", count); }
    public static JSONObject comment(AuthSession s, int tweetId, String content) throws IOException { return call(s, "comment", "tId", tweetId, "content", content); }
    public static JSONObject praise(AuthSession s, int tweetId, boolean cancel) throws IOException { return call(s, "praise", "tId", tweetId, "cancel", cancel); }

    /**
     * A null image leaves the file part out, so a text-only tweet still posts. A null imageName
     * makes the part's file name image.bin.
     */
    public static JSONObject publishTweet(AuthSession s, String content, byte[] image, String imageName) throws IOException {
        return upload(s, "publishTweet", new String[] {"content", content}, new Object[] {"image", imageName, image}, null);
    }

    /**
     * With no target given, asks for the session's own user.
     */
    public static JSONObject getUserInfo(AuthSession s) throws IOException { return getUserInfo(s, s.userId); }
    public static JSONObject getUserInfo(AuthSession s, String userId) throws IOException { return call(s, "getUserInfo", "targetId", userId); }
    public static JSONObject getFollowers(AuthSession s, int userId) throws IOException { return call(s, "getFollowers", "targetId", userId); }
    public static JSONObject getFollowing(AuthSession s, int userId) throws IOException { return call(s, "getFollowing", "targetId", userId); }
    public static JSONObject followUser(AuthSession s, int userId) throws IOException { return call(s, "followUser", "targetId", userId); }
    public static JSONObject unfollowUser(AuthSession s, int userId) throws IOException { return call(s, "unfollowUser", "targetId", userId); }

    public static JSONObject getVideos(AuthSession s, int count) throws IOException { return call(s, "getVideos", "count", count); }
    public static JSONObject getMyVideos(AuthSession s, int count) throws IOException { return call(s, "getMyVideos", "count", count); }
    public static JSONObject getVideoComments(AuthSession s, int videoId, int count) throws IOException { return call(s, "getVideoComments", "videoId", videoId, "count", count); }
    public static JSONObject commentVideo(AuthSession s, int videoId, String content) throws IOException { return call(s, "commentVideo", "videoId", videoId, "content", content); }
    public static JSONObject praiseVideo(AuthSession s, int videoId, boolean cancel) throws IOException { return call(s, "praiseVideo", "videoId", videoId, "cancel", cancel); }
    public static JSONObject increaseVideoPlayTimes(AuthSession s, int videoId) throws IOException { return call(s, "increaseVideoPlayTimes", "videoId", videoId); }

    /**
     * durationSec is sent as the text field videoLength. The cover part is always named cover.jpg
     * and is dropped when cover is null. progress reports bytes of the whole multipart body, text
     * parts included.
     */
    public static JSONObject uploadShortVideo(AuthSession s, String title, String type, byte[] video, String videoName, byte[] cover, int durationSec, Progress progress) throws IOException {
        return upload(s, "uploadShortVideo", new String[] {"title", title, "type", type, "videoLength", String.valueOf(durationSec)},
                new Object[] {"video", videoName, video, "cover", "cover.jpg", cover}, progress);
    }

    public static JSONObject clockIn(AuthSession s) throws IOException { return call(s, "clockIn"); }
    public static JSONObject getClockState(AuthSession s) throws IOException { return call(s, "getClockState"); }
    public static JSONObject getGoodsList(AuthSession s) throws IOException { return call(s, "getGoodsList"); }
    public static JSONObject getGoodsInfo(AuthSession s, int goodsId) throws IOException { return call(s, "getGoodsInfo", "goodsId", goodsId); }
    public static JSONObject getExchangeLogs(AuthSession s) throws IOException { return call(s, "getExchangeLogs"); }

    public static JSONObject getPitches(AuthSession s, int count) throws IOException { return call(s, "getPitches", "count", count); }
    public static JSONObject searchPitches(AuthSession s, String keyword, int count) throws IOException { return call(s, "searchPitches", "keyword", keyword, "count", count); }
    public static JSONObject getFavoritePitches(AuthSession s) throws IOException { return call(s, "getFavoritePitches"); }
    public static JSONObject getPitchInfo(AuthSession s, int pitchId) throws IOException { return call(s, "getPitchInfo", "pitchId", pitchId); }
    public static JSONObject favoritePitch(AuthSession s, int pitchId) throws IOException { return call(s, "favoritePitch", "pitchId", pitchId); }
    public static JSONObject unfavoritePitch(AuthSession s, int pitchId) throws IOException { return call(s, "unfavoritePitch", "pitchId", pitchId); }

    /**
     * Wire names differ from the parameters here: address is sent as location, phone as telphone
     * and city as areaName.
     */
    public static JSONObject uploadPitch(AuthSession s, String name, String address, String phone, String price, String city, String des) throws IOException {
        return call(s, "uploadPitch", "name", name, "location", address, "telphone", phone, "price", price, "areaName", city, "des", des);
    }

    public static JSONObject getChampionships(AuthSession s, int mode, int count) throws IOException { return call(s, "getChampionships", "mode", mode, "count", count); }
    public static JSONObject getChampionshipIntro(AuthSession s, int id) throws IOException { return call(s, "getChampionshipIntro", "championshipId", id); }
    public static JSONObject getChampionshipMatches(AuthSession s, int id) throws IOException { return call(s, "getChampionshipMatches", "championshipId", id); }
    public static JSONObject getChampionshipTeams(AuthSession s, int id) throws IOException { return call(s, "getChampionshipTeams", "championshipId", id); }
    public static JSONObject getChampionshipPlayers(AuthSession s, int id) throws IOException { return call(s, "getChampionshipPlayers", "championshipId", id); }
    public static JSONObject followChampionship(AuthSession s, int id) throws IOException { return call(s, "followChampionship", "championshipId", id); }
    public static JSONObject cancelFollowChampionship(AuthSession s, int id) throws IOException { return call(s, "cancelFollowChampionship", "championshipId", id); }

    private static JSONObject call(AuthSession s, String name, Object... fields) throws IOException {
        return parse(post(name, form(s, fields)));
    }

    /** The session every call sends; login has none. */
    private static Object[] sessionFields(AuthSession s) {
        // These four pairs lead every form and multipart body, ahead of the call's own fields.
        return s == null ? new Object[0] : new Object[] {"userId", s.userId, "token", s.token, "deviceId", s.deviceId, "version", s.version};
    }

    /**
     * Joins the session pairs, then the call's pairs, as name=value with & between any two pairs,
     * even across the two arrays. Only values are URL-encoded, so field names must already be
     * URL-safe text. A trailing entry without a partner is dropped, because the loop needs i + 1
     * in range.
     */
    private static byte[] form(AuthSession s, Object... fields) throws IOException {
        StringBuilder body = new StringBuilder();
        for (Object[] pairs : new Object[][] {sessionFields(s), fields}) {
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                if (body.length() > 0) body.append('&');
                // String.valueOf writes a null value as the text null, and URLEncoder writes a
                // space as +. Example: with no session and fields phone, 1, password, "a b", the
                // body is phone=1&password=a+b.
                body.append(pairs[i]).append('=').append(URLEncoder.encode(String.valueOf(pairs[i + 1]), "UTF-8"));
            }
        }
        return body.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String post(String name, byte[] body) throws IOException {
        return send(name, "application/x-www-form-urlencoded; charset=utf-8", body, null);
    }

    /**
     * Sends a multipart body: the text fields, then each file given as name, file name and bytes
     * (a null file is left out).
     */
    private static JSONObject upload(AuthSession s, String name, String[] fields, Object[] files, Progress progress) throws IOException {
        // A dashless random UUID makes a boundary that is unlikely to occur inside file bytes. The
        // same string must appear in the Content-Type header passed to send.
        String boundary = "xq" + UUID.randomUUID().toString().replace("-", "");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Object[] pairs : new Object[][] {sessionFields(s), fields}) {
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                // Text parts carry no Content-Type of their own, and their values are encoded as
                // UTF-8.
                writePart(body, boundary, "name=\"" + pairs[i] + "\"", String.valueOf(pairs[i + 1]).getBytes(StandardCharsets.UTF_8));
            }
        }
        // Files come in triples of part name, file name and bytes. A partial triple at the end is
        // ignored.
        for (int i = 0; i + 2 < files.length; i += 3) {
            byte[] data = (byte[]) files[i + 2];
            if (data == null) continue;
            // Double quotes are stripped so that the name cannot close the quoted filename value
            // early.
            String fileName = files[i + 1] == null ? files[i] + ".bin" : String.valueOf(files[i + 1]).replace("\"", "");
            writePart(body, boundary, "name=\"" + files[i] + "\"; filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream", data);
        }
        // The closing delimiter, ending in --, marks the end of the last part.
        body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return parse(send(name, "multipart/form-data; boundary=" + boundary, body.toByteArray(), progress));
    }

    /**
     * Each part is written as the delimiter line, the disposition (which may carry an extra
     * Content-Type line), a blank line, the raw data, and then a CRLF before the next delimiter.
     */
    private static void writePart(ByteArrayOutputStream body, String boundary, String disposition, byte[] data) throws IOException {
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; " + disposition + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(data);
        body.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    private static String send(String name, String contentType, byte[] body, Progress progress) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server() + "/api/" + name).openConnection();
        try {
            // Allows 15 s to connect and 60 s for each read. A timeout surfaces as an IOException
            // to the caller.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            // With a fixed length, the body streams with a known Content-Length instead of being
            // buffered whole, so the progress counts bytes handed to the connection.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                for (int sent = 0; sent < body.length; ) {
                    // Writes in chunks of up to 64 KiB. Example: a 150000-byte body is written as
                    // 65536, 65536 and 18928 bytes, reporting 43, 87 and 100 percent. An empty
                    // body skips the loop and reports nothing.
                    int chunk = Math.min(64 * 1024, body.length - sent);
                    out.write(body, sent, chunk);
                    sent += chunk;
                    // The 100L makes the multiplication long, so a body of more than about 21 MB
                    // cannot overflow an int before the division.
                    if (progress != null) progress.onProgress((int) (sent * 100L / body.length), sent, body.length);
                }
            }
            int code = connection.getResponseCode();
            // Any status other than 200, even another 2xx, throws before the body is read.
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) text.write(buffer, 0, n);
                // The reply is always decoded as UTF-8, whatever charset the server declares.
                return text.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Any parse failure, such as a top-level array or an HTML page, becomes an IOException with a
     * fixed message. Callers then handle network and format errors as one exception type.
     */
    private static JSONObject parse(String body) throws IOException {
        try {
            return new JSONObject(body);
        } catch (Exception e) {
            throw new IOException("服务端返回的不是 JSON");
        }
    }
}
