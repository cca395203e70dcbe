/*
 * Round-trips a session through preferences. A login result parsed from JSON by Gson becomes a
 * ConsumerAuthSessionData, extra fields are set, it is saved, read back through the context
 * constructor, and then cleared and read again.
 */
package com.obbetix.messenger.android.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import com.obbetix.messenger.android.AppTestCase;
import com.obbetix.messenger.android.registration.model.CustomerLoginResult;
import com.obbetix.messenger.android.storage.ConsumerAuthSessionData.UserType;

import org.junit.Test;

/** Job 20: a login's session is stored, read back, and cleared. */
public class ConsumerAuthSessionDataTest extends AppTestCase {

    @Test
    public void storedReadBackAndCleared() {
        // The login's type BODYSHOP is read back as COLLISION_NO_AUTH, and that type selects the
        // customer chat address returned by getChatUrlForType.
        CustomerLoginResult login = new Gson().fromJson("{\"userId\":\"u1\",\"accessToken\":\"a1\",\"refreshToken\":\"r1\","
                + "\"firstName\":\"Jo\",\"lastName\":\"Wrench\",\"shopName\":\"Jo's\",\"type\":\"BODYSHOP\"}", CustomerLoginResult.class);
        ConsumerAuthSessionData session = new ConsumerAuthSessionData(login);
        // Fields set after construction are saved along with those taken from the login.
        session.setSuperserviceMessenger(true);
        session.setDealerIdmId("D100");
        session.saveToPreferences(app());

        ConsumerAuthSessionData stored = new ConsumerAuthSessionData(app());
        assertEquals("a1", stored.getAccessToken());
        assertEquals("r1", stored.getRefreshToken());
        assertEquals("Jo's", stored.getShopName());
        assertEquals("u1", stored.getUserId());
        assertEquals(UserType.COLLISION_NO_AUTH, stored.getType());
        assertEquals(true, stored.getSuperserviceMessenger());
        assertEquals("https://api.messaging.example/v1/chat/customer", stored.getChatUrlForType());

        // After clearing, a fresh read gives nulls and false, and MECHANICAL_NO_AUTH as the type
        // of an empty store.
        ConsumerAuthSessionData.clearSavedSession(app());
        ConsumerAuthSessionData cleared = new ConsumerAuthSessionData(app());
        assertNull(cleared.getAccessToken());
        assertNull(cleared.getUserId());
        assertNull(cleared.getDealerIdmId());
        assertEquals(UserType.MECHANICAL_NO_AUTH, cleared.getType());
        assertFalse(cleared.getSuperserviceMessenger());
    }
}
