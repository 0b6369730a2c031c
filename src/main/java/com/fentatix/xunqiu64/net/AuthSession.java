/*
 * Holds immutable session credentials and checks whether the user id and token are present.
 */
package com.fentatix.xunqiu64.net;

public class AuthSession {
    public final String userId;
    public final String token;
    public final String deviceId;
    public final String version;

    public AuthSession(String userId, String token, String deviceId, String version) {
        this.userId = userId;
        this.token = token;
        this.deviceId = deviceId;
        this.version = version;
    }

    /**
     * Device id and version are ignored; a null or empty user id or token means not logged in.
     */
    public boolean isLoggedIn() {
        return userId != null
                && !userId.isEmpty()
                && token != null
                && !token.isEmpty();
    }
}
