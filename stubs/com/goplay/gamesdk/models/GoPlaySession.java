/*
 * Stand-in for the GoPlay (VTC) game SDK's session model, which can't be had here.
 */
package com.goplay.gamesdk.models;

public class GoPlaySession {
    public long userId;
    public String userName;
    public String accessToken;
}
