package com.stfalcon.chatkit.commons.models;

/**
 * Stand-in for ChatKit's IUser (the ChatKit library is not served), written from the app's calls.
 */
public interface IUser {

    String getId();

    String getName();

    String getAvatar();
}
