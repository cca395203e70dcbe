/* Stand-in for the Twilio Programmable Chat SDK (in-process, for running the app under Robolectric). */
package com.twilio.chat;

/**
 * A push notification for the chat client. The in-process service reaches its clients directly,
 * so no push carries anything a client still has to handle.
 */
public class NotificationPayload {
}
