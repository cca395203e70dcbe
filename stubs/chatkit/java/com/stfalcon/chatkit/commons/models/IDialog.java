package com.stfalcon.chatkit.commons.models;

import java.util.List;

/**
 * Stand-in for ChatKit's IDialog (the ChatKit library is not served), written from the app's
 * calls: what a row of the dialog list shows.
 */
public interface IDialog<MESSAGE extends IMessage> {

    String getDialogPhoto();

    String getDialogName();

    List<? extends IUser> getUsers();

    MESSAGE getLastMessage();

    int getUnreadCount();
}
