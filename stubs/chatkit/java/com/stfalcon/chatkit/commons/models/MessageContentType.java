package com.stfalcon.chatkit.commons.models;

/**
 * Stand-in for ChatKit's MessageContentType (the ChatKit library is not served), written from the
 * app's calls: marks a message whose content type the registered ContentCheckers decide; an
 * Image with a URL is shown by the image holders.
 */
public interface MessageContentType extends IMessage {

    interface Image extends IMessage {

        String getImageUrl();
    }
}
