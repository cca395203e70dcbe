/*
 * Screen that fetches a dealer list from the chat server, lets the user search it, and starts a
 * conversation with a chosen dealer or customer. onCreate builds the session data and the Volley
 * queue, then runs the first load, which may carry a dealer id from the launching intent. Each
 * text change or submit in the SearchView reloads the list, and a shared request tag cancels older
 * searches so only the newest one is pending. The progress bar is found during the first load and
 * then serves as a busy flag: row clicks are ignored while it shows. contactDealer and
 * startConversation open the new conversation, passing along any prepared message from the intent,
 * and then finish the activity.
 */
package com.obbetix.messenger.android.dealer;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obbetix.messenger.android.data.entities.chatkit.ChatKitChannel;
import com.obbetix.messenger.android.dealer.model.Dealer;
import com.obbetix.messenger.android.dealer.model.DealerSearchRequest;
import com.obbetix.messenger.android.dealer.model.DealerSearchResults;
import com.obbetix.messenger.android.dealer.model.DealerTeam;
import com.obbetix.messenger.android.dealer.model.DealerUser;
import com.obbetix.messenger.android.dealer.model.UserResult;
import com.obbetix.messenger.android.messaging.BaseMessagingActivity;
import com.obbetix.messenger.android.microcatmessenger.R;
import com.obbetix.messenger.android.storage.ConsumerAuthSessionData;
import com.obbetix.messenger.android.twilio.AsyncError;
import com.obbetix.messenger.android.twilio.AsyncResponse;
import com.obbetix.messenger.android.video.DemoVideoActivity;
import com.obbetix.messenger.android.volley.VolleyObjectRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DealerListActivity extends BaseMessagingActivity implements SearchView.OnQueryTextListener {
    /**
     * Intent extra key. When it is present, its value goes out as dealerId in the first load, and
     * that load clicks the first dealer row automatically.
     */
    public static final String SELECT_DEALER_ID = "select-dealer-id";
    /**
     * Replaced on every successful load; the row click listener reads this field, so clicks always
     * go to the newest adapter.
     */
    private DealerListAdapter dealerListAdapter;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Created in onCreate and stopped in onDestroy; every search goes through this queue, which
     * lets cancelAll drop stale searches.
     */
    private RequestQueue queue;
    private final String searchTag = "SEARCH_TAG";
    private ConsumerAuthSessionData authSessionData;
    /**
     * Assigned inside loadDealers. onCreate calls loadDealers before any click can arrive, so
     * startConversation and contactDealer can rely on it.
     */
    private ProgressBar mProgressBar;
    /**
     * Assigned in onCreateOptionsMenu. contactDealer reads isIconified on it, so the menu must
     * already be built when a dealer is contacted.
     */
    private SearchView searchView;

    public DealerListActivity() {
        super(R.layout.activity_dealer_list, R.menu.menu_dealer_list, R.string.title_select_dealer, true);
    }

    /**
     * Each link in the chain is checked for null: activity, window, decor view and input service.
     * The soft keyboard is then hidden for the decor view's window token, with no extra flags.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager;
        if (activity != null && activity.getWindow() != null && activity.getWindow().getDecorView() != null && (inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE)) != null) {
            inputMethodManager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    /**
     * Sends one search with an optional term and dealer id. It shows the progress bar first and
     * hides it in both callbacks. On success it rebuilds the empty-state text, the adapter and the
     * click handling.
     */
    private void loadDealers(final String searchTerm, final String dealerId) {
        mProgressBar = findViewById(R.id.dealer_list_activity_indicator);
        mProgressBar.setVisibility(View.VISIBLE);
        String requestUrl = authSessionData.getChatUrlForType() + "/dealers";

        DealerSearchRequest searchRequest = new DealerSearchRequest();
        searchRequest.setSearchTerm(searchTerm);
        searchRequest.setDealerId(dealerId);

        Request<DealerSearchResults> searchRequestLocal = new VolleyObjectRequest<>(requestUrl, searchRequest, DealerSearchResults.class, this, new Response.Listener<DealerSearchResults>() {
            @Override
            public void onResponse(DealerSearchResults dealerSearchResults) {
                mProgressBar.setVisibility(View.INVISIBLE);
                // The server can answer with success false; its error message is then added after
                // the generic text and the list is left unchanged.
                if (!dealerSearchResults.getSuccess()) {
                    showMessageWithSuffix(R.string.error, R.string.unable_retrieve_dealer_list, dealerSearchResults.getErrorMessage());
                } else {
                    ListView listView = findViewById(R.id.dealerList);
                    final ArrayList<Dealer> dealers = dealerSearchResults.getDealers();
                    List<Object> additionalResults = new ArrayList<>();
                    // Extra result kinds count only for Microcat sessions that are not
                    // MECHANICAL_AUTHENTICATED; a null list is skipped rather than added.
                    if (authSessionData.getMicrocatMessenger() && authSessionData.getType() != ConsumerAuthSessionData.UserType.MECHANICAL_AUTHENTICATED) {
                        if (dealerSearchResults.getImtDealers() != null) {
                            additionalResults.addAll(dealerSearchResults.getImtDealers());
                        }
                        if (dealerSearchResults.getCustomers() != null) {
                            additionalResults.addAll(dealerSearchResults.getCustomers());
                        }
                    }

                    // This merged list only decides the empty-state text; the adapter gets the
                    // whole result object. For example, 0 dealers plus 2 customers gives size 2,
                    // so the message is hidden.
                    ArrayList<Object> sourceArray = new ArrayList<>();
                    sourceArray.addAll(dealers);
                    sourceArray.addAll(additionalResults);

                    TextView emptyMsgTextView = findViewById(R.id.dealerListMessage);

                    // There are three cases. No rows and no term shows the prompt to search. Any
                    // rows hide the message. No rows for a real term such as "ab" shows
                    // no_result_found.
                    if (sourceArray.size() == 0 && (searchTerm == null || searchTerm.length() == 0)) {
                        emptyMsgTextView.setVisibility(View.VISIBLE);
                        emptyMsgTextView.setText(R.string.use_search_find_dealer);
                    } else if (sourceArray.size() != 0) {
                        emptyMsgTextView.setVisibility(View.INVISIBLE);
                    } else {
                        emptyMsgTextView.setVisibility(View.VISIBLE);
                        emptyMsgTextView.setText(R.string.no_result_found);
                    }

                    dealerListAdapter = new DealerListAdapter(DealerListActivity.this, dealerSearchResults);
                    listView.setAdapter(dealerListAdapter);
                    // respond to clicks
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The progress bar is visible while a search or a conversation request
                            // is running, so a click in that window does nothing.
                            if (mProgressBar.getVisibility() == View.VISIBLE) {
                                // Don't act while processing.
                                return;
                            }

                            dealerListAdapter.handleItemClick(position);
                        }
                    });

                    // When launched with SELECT_DEALER_ID, the first dealer row (below the
                    // section header), if any, is selected automatically by the load of that
                    // dealer, not by later searches.
                    if (getIntent().hasExtra(SELECT_DEALER_ID) && dealerId != null && !dealers.isEmpty()) {
                        dealerListAdapter.handleItemClick(1);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                mProgressBar.setVisibility(View.INVISIBLE);
                showMessageWithSuffix(R.string.error, R.string.unable_retrieve_dealer_list, volleyError.toString());
            }
        });

        // Cancelling before the new request is tagged matters: done after, the new search would be
        // cancelled too. Volley does not deliver responses for cancelled requests, so a slow older
        // search cannot overwrite the list.
        queue.cancelAll(this.searchTag);
        searchRequestLocal.setTag(this.searchTag);
        queue.add(searchRequestLocal);
    }

    /**
     * A touch that lifts or moves outside the focused EditText hides the keyboard; web views are
     * excluded. The event is always passed on afterwards.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        View view = getCurrentFocus();
        if (view != null && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE) && (view instanceof EditText) && !view.getClass().getName().startsWith("android.webkit.")) {
            int[] coordinates = new int[2];
            view.getLocationOnScreen(coordinates);
            // Subtracting the view's screen position gives the touch offset inside the view, and
            // adding left/top turns it into parent coordinates for the bounds check. Example: view
            // at screen x 100 with left 20 and right 220, touch at raw x 50: 50+20-100 = -30,
            // which is below 20, so the keyboard hides.
            float adjustedX = event.getRawX() + view.getLeft() - coordinates[0];
            float adjustedY = event.getRawY() + view.getTop() - coordinates[1];
            if (adjustedX < view.getLeft() || adjustedX > view.getRight() || adjustedY < view.getTop() || adjustedY > view.getBottom()) {
                hideKeyboard(this);
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // A single character or an empty query reloads the unfiltered list. "a" becomes
        // loadDealers(null, null), while "ab" searches for "ab".
        if (query.length() > 1) {
            this.loadDealers(query, null);
        } else {
            this.loadDealers(null, null);
        }
        // Returning true marks the submit as handled, so SearchView takes no default search
        // action.
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dealer_list);

        // Session data must exist before loadDealers, which reads the chat URL and user type from
        // it, and before the options menu is built.
        authSessionData = new ConsumerAuthSessionData(this);
        if (authSessionData.getMicrocatMessenger()) {
            setTitle(R.string.select_recipient);
        }

        // The queue has to exist before the first loadDealers, which adds its request to it.
        queue = Volley.newRequestQueue(this);
        final String selectDealerId = getIntent().getStringExtra(SELECT_DEALER_ID);
        // This is the only call that passes a dealer id; searches later always pass null.
        loadDealers(null, selectDealerId);

        ListView dealerListView = findViewById(R.id.dealerList);
        dealerListView.setTextFilterEnabled(true);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    protected void onDestroy() {
        // Stops dispatching from the search queue once the activity goes away.
        queue.stop();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Configure the search info and add any event listeners...
        this.searchView = (SearchView) menu.findItem(R.id.search_dealer).getActionView();

        this.searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        this.searchView.setSubmitButtonEnabled(true);
        this.searchView.setOnQueryTextListener(this);

        // Sessions that are dealer-authenticated, not Microcat and Superservice lose the search
        // item, so they see only the list from the first load.
        if (authSessionData.getType() == ConsumerAuthSessionData.UserType.DEALER_AUTHENTICATED
                && !authSessionData.getMicrocatMessenger() && authSessionData.getSuperserviceMessenger()) {
            // Don't allow select new dealers or even specify dealer for non-Microcat users.
            menu.removeItem(R.id.search_dealer);
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        mFirebaseAnalytics.setCurrentScreen(this, "Dealer Selection", null);

        // The flag is saved before the video starts, so returning here from the video does not
        // start it again.
        if (!authSessionData.getHasWatchedVideoBeforeContactingDealer()) {
            authSessionData.setHasWatchedVideoBeforeContactingDealer(Boolean.TRUE);
            authSessionData.saveToPreferences(this);
            Intent intent = new Intent(this, DemoVideoActivity.class);
            intent.putExtra(DemoVideoActivity.EXIT_WHEN_FINISHED, Boolean.TRUE);
            startActivity(intent);
        }
    }

    /**
     * Runs on every keystroke; the cancelAll in loadDealers keeps only the newest of these quick
     * requests pending.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        // Same threshold as onQueryTextSubmit, but this returns false where that returns true.
        if (newText.length() > 1) {
            this.loadDealers(newText, null);
        } else {
            this.loadDealers(null, null);
        }
        // Returning false leaves SearchView's default handling of the text change in place.
        return false;
    }

    /**
     * Starts a conversation with one user result through the base activity. On error the progress
     * bar is hidden and the message shown. On success the bar stays, because the activity
     * finishes.
     */
    public void startConversation(final UserResult userResult) {
        mProgressBar.setVisibility(View.VISIBLE);
        startCustomerConversation(userResult, new AsyncResponse.Listener<ChatKitChannel>() {
            @Override
            public void onError(AsyncError error) {
                mProgressBar.setVisibility(View.INVISIBLE);
                showMessageWithSuffix(R.string.error, R.string.unable_create_conversation, error.getMessage());
            }

            @Override
            public void onSuccess(final ChatKitChannel channel) {
                final String preparedMessage = getIntent().getStringExtra(CONVERSATION_PREPARED_MESSAGE);
                DealerListActivity.this.openConversation(channel, preparedMessage);
                DealerListActivity.this.finish();
            }
        });
    }

    /**
     * Works in two independent steps: an optional link request to the server, then the
     * conversation. The conversation does not wait for the link, so a failed link shows an error
     * but the conversation still goes ahead.
     */
    protected void contactDealer(final Dealer dealer, final DealerTeam dealerTeam, final DealerUser user) {
        mProgressBar.setVisibility(View.VISIBLE);

        // A separate queue from the search queue, so a new search's cancelAll on the search tag
        // does not touch these requests.
        RequestQueue queue = Volley.newRequestQueue(this);
        // The link is sent only while the search box is expanded and the user is not
        // dealer-authenticated.
        if (!searchView.isIconified() && authSessionData.getType() != ConsumerAuthSessionData.UserType.DEALER_AUTHENTICATED) {
            String url = authSessionData.getChatUrlForType() + "/linkdealer";
            HashMap<String, String> params = new HashMap<>();
            params.put("dealerId", dealer.getId());
            queue.add(new VolleyObjectRequest<>(url, params, HashMap.class, this, new Response.Listener<HashMap>() {
                @Override
                public void onResponse(HashMap hashResult) {
                    System.out.println("linked dealer");
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showMessageWithSuffix(R.string.error, R.string.unable_create_conversation, error.getLocalizedMessage());
                }
            }));

            // logging of 'dealer_link_created' event
            Bundle eventParams = new Bundle();
            // The event is logged when the link request is queued, whatever its result.
            eventParams.putString("dealer_id", dealer.getId());
            this.mFirebaseAnalytics.logEvent("dealer_link_created", eventParams);
        }

        // With a known user the conversation starts at once with a one-element set; the user's
        // shop name is set to the dealer's name.
        if (user != null) {
            UserResult result = new UserResult(user);
            result.setShopName(dealer.getName());
            Set<UserResult> users = new HashSet<>();
            users.add(result);

            // The prepared message is read now from the launching intent and kept for the
            // asynchronous success callback.
            final String preparedMessage = getIntent().getStringExtra(CONVERSATION_PREPARED_MESSAGE);
            startDealerConversation(users, new AsyncResponse.Listener<ChatKitChannel>() {
                @Override
                public void onError(AsyncError error) {
                    mProgressBar.setVisibility(View.INVISIBLE);
                    showMessageWithSuffix(R.string.error, R.string.unable_create_conversation, error.getMessage());
                }

                @Override
                public void onSuccess(ChatKitChannel channel) {
                    DealerListActivity.this.openConversation(channel, preparedMessage);
                    DealerListActivity.this.finish();
                }
            });
        } else {
            // Without a user, the dealer's message-receiving users are fetched first. Example:
            // dealer D1 with team T2 gives
            // ".../dealerusersformessagerequest?dealerId=D1&teamId=T2"; teamId is added only if
            // both the team and its id are present.
            String url = authSessionData.getChatUrlForType() + "/dealerusersformessagerequest";
            url += "?dealerId=" + dealer.getId();
            if (dealerTeam != null && dealerTeam.getId() != null) {
                url += "&teamId=" + dealerTeam.getId();
            }

            final DealerListActivity activity = this;
            // fetch the users
            queue.add(new VolleyObjectRequest<>(url, UserSearchResult.class, this, new Response.Listener<UserSearchResult>() {
                @Override
                public void onResponse(UserSearchResult userSearchResult) {
                    // The bar is hidden as soon as the user list arrives, before the conversation
                    // request, so the inner error callback has nothing left to hide.
                    mProgressBar.setVisibility(View.INVISIBLE);
                    // A null or empty user list means nobody can receive messages: a toast is
                    // shown and no conversation is started.
                    if (userSearchResult.getDealerUserResults() == null || userSearchResult.getDealerUserResults().size() == 0) {
                        // no users found, show an alert
                        Toast.makeText(activity, R.string.no_user_available_receive_messages, Toast.LENGTH_LONG).show();
                    } else {
                        // we have at least a user, conversation can be opened
                        final String preparedMessage = getIntent().getStringExtra(CONVERSATION_PREPARED_MESSAGE);
                        // Every returned user becomes a participant of the one new conversation.
                        startDealerConversation(userSearchResult.getDealerUserResults(), new AsyncResponse.Listener<ChatKitChannel>() {
                            @Override
                            public void onError(AsyncError error) {
                                showMessageWithSuffix(R.string.error, R.string.unable_create_conversation, error.getMessage());
                            }

                            @Override
                            public void onSuccess(ChatKitChannel channel) {
                                DealerListActivity.this.openConversation(channel, preparedMessage);
                                DealerListActivity.this.finish();
                            }
                        });
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    mProgressBar.setVisibility(View.INVISIBLE);
                    Toast.makeText(activity, getString(R.string.error) + ": " + volleyError.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            }));

            // logging of 'dealer_conversation_created' event
            Bundle params = new Bundle();
            // As with the link event, this is logged when the user fetch is queued, not when a
            // conversation is created.
            params.putString("dealer_id", dealer.getId());
            this.mFirebaseAnalytics.logEvent("dealer_conversation_created", params);
        }
    }
}
