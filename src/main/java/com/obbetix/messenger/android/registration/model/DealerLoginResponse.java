/*
 * Read-only reply pairing a dealer user with their dealer.
 */
package com.obbetix.messenger.android.registration.model;

import com.obbetix.messenger.android.dealer.model.Dealer;
import com.obbetix.messenger.android.dealer.model.DealerUser;

public class DealerLoginResponse {

    private DealerUser dealerUser;

    private Dealer dealer;

    public Dealer getDealer() {
        return dealer;
    }

    public DealerUser getDealerUser() {
        return dealerUser;
    }
}
