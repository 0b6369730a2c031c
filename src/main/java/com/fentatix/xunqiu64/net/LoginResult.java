/*
 * Immutable outcome of a login attempt, built only through the two static factories.
 */
package com.fentatix.xunqiu64.net;

public final class LoginResult {
    public final boolean success;
    public final String userId;
    public final String token;
    public final String rawMessage;
    public final String message;

    private LoginResult(boolean success, String userId, String token, String rawMessage, String message) {
        this.success = success;
        this.userId = userId;
        this.token = token;
        this.rawMessage = rawMessage;
        this.message = message;
    }

    public static LoginResult success(String userId, String token, String rawMessage) {
        // The message is always a fixed Chinese success text; rawMessage keeps the caller-supplied
        // reply.
        return new LoginResult(true, userId, token, rawMessage, "登录成功");
    }

    public static LoginResult failure(String message) {
        // Failures use empty strings, not null, for user id, token and rawMessage.
        return new LoginResult(false, "", "", "", message);
    }
}
