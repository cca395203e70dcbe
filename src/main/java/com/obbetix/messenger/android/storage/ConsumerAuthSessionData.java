/*
 * Holds one signed-in user's session (tokens, names, shop, ids, user type, two messenger flags and
 * a video-watched flag) and moves it between memory and a private SharedPreferences file whose
 * file name and keys all come from string resources. A session is built either from stored
 * preferences or from a login result, then persisted with saveToPreferences, while
 * clearSavedSession removes the same keys. The user type is stored as its int value and read back
 * through fromValue. getChatUrlForType picks a chat endpoint from that type.
 */
package com.obbetix.messenger.android.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.obbetix.messenger.android.microcatmessenger.R;
import com.obbetix.messenger.android.registration.model.CustomerLoginResult;

public class ConsumerAuthSessionData {
    /**
     * Each constant carries the int that saveToPreferences writes and fromValue reads back, so
     * renumbering a constant changes how already stored sessions are interpreted.
     */
    public enum UserType {
        MECHANICAL_NO_AUTH(1),
        COLLISION_NO_AUTH(2),
        DEALER_NO_AUTH(3),
        DEALER_AUTHENTICATED(4),
        MECHANICAL_AUTHENTICATED(5),
        COLLISION_AUTHENTICATED(6);

        /**
         * Any int outside 1 to 6, for example 0 or 7, falls back to MECHANICAL_NO_AUTH rather than
         * returning null, so a session loaded from preferences always ends up with a type.
         */
        public static UserType fromValue(int value) {
            switch (value) {
                case 1:
                    return MECHANICAL_NO_AUTH;
                case 2:
                    return COLLISION_NO_AUTH;
                case 3:
                    return DEALER_NO_AUTH;
                case 4:
                    return DEALER_AUTHENTICATED;
                case 5:
                    return MECHANICAL_AUTHENTICATED;
                case 6:
                    return COLLISION_AUTHENTICATED;
                default:
                    return MECHANICAL_NO_AUTH;
            }
        }

        private final int value;

        private UserType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private String accessToken;
    private String refreshToken;
    private String firstName;
    private String lastName;
    private String username;
    private String shopName;
    /**
     * Has no initializer, so it stays null after the no-argument constructor, or after a login
     * result with an unrecognised type, until setType is called.
     */
    private UserType type;
    /**
     * The three Boolean flags start as false, so they are non-null unless a setter passes null.
     */
    private Boolean microcatMessenger = false;
    private Boolean superserviceMessenger = false;
    private String userId;
    private String dealerIdmId;
    private Boolean hasWatchedVideoBeforeContactingDealer = false;

    /**
     * Leaves every string field and the type null; callers fill them in through the setters.
     */
    public ConsumerAuthSessionData() { }

    /**
     * Reads the twelve keys that saveToPreferences writes, from the same private file. A missing
     * key yields null for strings, false for flags and value 1 for the type, so right after
     * clearSavedSession this builds a MECHANICAL_NO_AUTH session with no tokens.
     */
    public ConsumerAuthSessionData(Context context) {
        SharedPreferences sharedPref =
                context.getSharedPreferences(
                        context.getString(R.string.login_file_key),
                        Context.MODE_PRIVATE);
        this.setAccessToken(sharedPref.getString(context.getString(R.string.login_file_access_token), null));
        this.setRefreshToken(sharedPref.getString(context.getString(R.string.login_file_refresh_token), null));
        this.setFirstName(sharedPref.getString(context.getString(R.string.login_file_first_name), null));
        this.setLastName(sharedPref.getString(context.getString(R.string.login_file_last_name), null));
        this.setShopName(sharedPref.getString(context.getString(R.string.login_file_shop_name), null));
        this.setUserId(sharedPref.getString(context.getString(R.string.login_file_user_id), null));
        this.setUsername(sharedPref.getString(context.getString(R.string.login_file_username), null));
        this.setType(UserType.fromValue(sharedPref.getInt(context.getString(R.string.login_file_type), UserType.MECHANICAL_NO_AUTH.getValue())));
        this.setMicrocatMessenger(sharedPref.getBoolean(context.getString(R.string.login_file_microcat_messenger), false));
        this.setSuperserviceMessenger(sharedPref.getBoolean(context.getString(R.string.login_file_superservice_messenger), false));
        this.setDealerIdmId(sharedPref.getString(context.getString(R.string.login_file_dealer_idm_id), null));
        this.setHasWatchedVideoBeforeContactingDealer(sharedPref.getBoolean(context.getString(R.string.watched_video_before_dealer_contact), false));
    }

    /**
     * Maps a fresh login to a session whose type, when set, is always one of the NO_AUTH kinds.
     * Username and the three flags are not taken from the result and keep their field defaults.
     */
    public ConsumerAuthSessionData(CustomerLoginResult loginResult) {
            this.setAccessToken(loginResult.getAccessToken());
            this.setRefreshToken(loginResult.getRefreshToken());
            this.setFirstName(loginResult.getFirstName());
            this.setLastName(loginResult.getLastName());
            this.setShopName(loginResult.getShopName());
            this.setUserId(loginResult.getUserId());
            // The dealer id is explicitly set to null because it is not read from the login
            // result.
            this.setDealerIdmId(null);
            if (loginResult.getType() != null) {
                switch (loginResult.getType()) {
                    // BODYSHOP and COLLISION both map to COLLISION_NO_AUTH. A string switch
                    // compares with equals, so matching is case-sensitive and a lowercase
                    // "collision" would reach the default branch.
                    case "BODYSHOP":
                    case "COLLISION":
                        this.setType(UserType.COLLISION_NO_AUTH);
                        break;
                    case "MECHANICAL":
                        this.setType(UserType.MECHANICAL_NO_AUTH);
                        break;
                    case "DEALER":
                        this.setType(UserType.DEALER_NO_AUTH);
                        break;
                    default:
                        // Unrecognised types leave the type unset.
                        break;
                }
            } else {
                // A missing type in the result is treated as mechanical, unlike an unknown
                // non-null type, which leaves the type null.
                this.setType(UserType.MECHANICAL_NO_AUTH);
            }
    }

    public void setUserId(String userId) { this.userId = userId; }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Returns a fixed customer endpoint, the same one that getChatUrlForType gives for every type
     * except DEALER_AUTHENTICATED and MECHANICAL_AUTHENTICATED.
     */
    public String getCustomerChatUrl() {
        return "https://api.messaging.example/v1/chat/customer";
    }

    public String getDealerIdmId() {
        return dealerIdmId;
    }

    public String getFirstName() {
        return firstName;
    }

    public Boolean getHasWatchedVideoBeforeContactingDealer() {
        return hasWatchedVideoBeforeContactingDealer;
    }

    public String getLastName() {
        return lastName;
    }

    public Boolean getMicrocatMessenger() {
        return microcatMessenger;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getShopName() {
        return shopName;
    }

    public Boolean getSuperserviceMessenger() {
        return superserviceMessenger;
    }

    public UserType getType() {
        return type;
    }

    public String getUserId() {
        return userId;
    }

    public void setUsername(String username) { this.username = username; }

    /**
     * Only two authenticated types get their own suffix. For example, COLLISION_AUTHENTICATED, any
     * NO_AUTH type or a null type all yield the customer suffix.
     */
    public String getChatUrlForType() {
        String chatUrlSuffix;
        if (this.type == UserType.DEALER_AUTHENTICATED) {
            chatUrlSuffix = "dealer_app";
        } else if (this.type == UserType.MECHANICAL_AUTHENTICATED) {
            chatUrlSuffix = "imt";
        } else {
            chatUrlSuffix = "customer";
        }
        return "https://api.messaging.example/v1/chat/" + chatUrlSuffix;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Writes all twelve fields to the file that the Context constructor reads. Passing null to
     * putString removes that key, so a null token reads back as null.
     */
    public void saveToPreferences(Context context) {
        SharedPreferences sharedPref =
                context.getSharedPreferences(
                        context.getString(R.string.login_file_key),
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(context.getString(R.string.login_file_access_token), getAccessToken());
        editor.putString(context.getString(R.string.login_file_refresh_token), getRefreshToken());
        editor.putString(context.getString(R.string.login_file_first_name), getFirstName());
        editor.putString(context.getString(R.string.login_file_last_name), getLastName());
        editor.putString(context.getString(R.string.login_file_shop_name), getShopName());
        editor.putString(context.getString(R.string.login_file_user_id), getUserId());
        editor.putString(context.getString(R.string.login_file_dealer_idm_id), getDealerIdmId());
        editor.putString(context.getString(R.string.login_file_username), getUsername());
        // The type is stored as its int value so that fromValue can restore it when the session is
        // loaded.
        editor.putInt(context.getString(R.string.login_file_type), getType().getValue());
        editor.putBoolean(context.getString(R.string.login_file_microcat_messenger), getMicrocatMessenger());
        editor.putBoolean(context.getString(R.string.login_file_superservice_messenger), getSuperserviceMessenger());
        editor.putBoolean(context.getString(R.string.watched_video_before_dealer_contact), getHasWatchedVideoBeforeContactingDealer());
        // commit writes synchronously on the calling thread, and its boolean success result is
        // ignored here.
        editor.commit();
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setDealerIdmId(String dealerIdmId) {
        this.dealerIdmId = dealerIdmId;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setHasWatchedVideoBeforeContactingDealer(Boolean hasWatchedVideoBeforeContactingDealer) {
        this.hasWatchedVideoBeforeContactingDealer = hasWatchedVideoBeforeContactingDealer;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }
    public void setMicrocatMessenger(Boolean microcatMessenger) {
        this.microcatMessenger = microcatMessenger;
    }
    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }
    public void setShopName(String shopName) {
        this.shopName = shopName;
    }
    public void setSuperserviceMessenger(Boolean superserviceMessenger) {
        this.superserviceMessenger = superserviceMessenger;
    }
    public void setType(UserType type) {
        this.type = type;
    }

    /**
     * Static, so a stored session can be dropped without loading it first. It removes exactly the
     * keys that saveToPreferences writes and leaves any other entries in the same file untouched.
     */
    public static void clearSavedSession(Context context) {
        SharedPreferences sharedPref =
                context.getSharedPreferences(
                        context.getString(R.string.login_file_key),
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(context.getString(R.string.login_file_access_token));
        editor.remove(context.getString(R.string.login_file_refresh_token));
        editor.remove(context.getString(R.string.login_file_first_name));
        editor.remove(context.getString(R.string.login_file_last_name));
        editor.remove(context.getString(R.string.login_file_shop_name));
        editor.remove(context.getString(R.string.login_file_user_id));
        editor.remove(context.getString(R.string.login_file_dealer_idm_id));
        editor.remove(context.getString(R.string.login_file_username));
        editor.remove(context.getString(R.string.login_file_type));
        editor.remove(context.getString(R.string.login_file_microcat_messenger));
        editor.remove(context.getString(R.string.login_file_superservice_messenger));
        editor.remove(context.getString(R.string.watched_video_before_dealer_contact));
        editor.commit();
    }
}
