/*
 * Shows the user's conversations from the local channel database and lets them open or delete one,
 * or start a new one by picking a dealer, scanning a barcode or following an app link. Channel
 * rows reach the list through a database subscription made in onResume and disposed in onPause.
 * The visits counter and the disposables list are shared between the main thread and the
 * background task that makes that subscription. Connection and synchronization callbacks all go
 * through updateConnectionState, which sets the title, the progress bar and the status text.
 * Barcode contents and app links both go to BarcodeParser, whose result arrives in onParsed and
 * drives startDealerSearch, which queries dealers over Volley and then either opens a conversation
 * or hands over to the dealer list screen.
 */
package com.obbetix.messenger.android.messaging;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.obbetix.messenger.android.barcode.BarcodeParser;
import com.obbetix.messenger.android.barcode.BarcodeParserResultsHandler;
import com.obbetix.messenger.android.data.MessengerDatabase;
import com.obbetix.messenger.android.data.entities.ChannelEntity;
import com.obbetix.messenger.android.data.entities.chatkit.ChatKitChannel;
import com.obbetix.messenger.android.dealer.DealerListActivity;
import com.obbetix.messenger.android.dealer.UserSearchResult;
import com.obbetix.messenger.android.dealer.model.Dealer;
import com.obbetix.messenger.android.dealer.model.DealerSearchRequest;
import com.obbetix.messenger.android.dealer.model.DealerSearchResults;
import com.obbetix.messenger.android.messaging.chatkit.ChannelsListAdapter;
import com.obbetix.messenger.android.messaging.chatkit.CustomDialogViewHolder;
import com.obbetix.messenger.android.microcatmessenger.R;
import com.obbetix.messenger.android.registration.LaunchActivity;
import com.obbetix.messenger.android.registration.SettingsActivity;
import com.obbetix.messenger.android.storage.ConsumerAuthSessionData;
import com.obbetix.messenger.android.twilio.AsyncError;
import com.obbetix.messenger.android.twilio.AsyncResponse;
import com.obbetix.messenger.android.twilio.TwilioManager;
import com.obbetix.messenger.android.volley.VolleyObjectRequest;
import com.squareup.picasso.Picasso;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.dialogs.DialogsList;
import com.stfalcon.chatkit.dialogs.DialogsListAdapter;
import com.stfalcon.chatkit.utils.DateFormatter;
import com.twilio.chat.ChatClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implements the barcode results handler so a BarcodeParser given this activity can report back
 * into onParsed or onError.
 */
public class ConversationsListActivity extends BaseMessagingActivity implements BarcodeParserResultsHandler {

    /**
     * Request code for the camera permission prompt; onRequestPermissionsResult matches on it, so
     * it must differ from the scanner's request code handled in onActivityResult.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 44;

    /**
     * Shared instance fetched in onCreate; its connection state and synchronization status are
     * read afresh on every updateConnectionState call.
     */
    private TwilioManager twilioManager;

    /**
     * Same view that updateConnectionState also reaches by id; it is shown while connecting or
     * loading and hidden once channels are synchronized.
     */
    private ProgressBar mProgressBar;
    /**
     * Status line that carries either the connecting or loading text or, once synchronized with no
     * channels, the empty-list hint.
     */
    private TextView mProgressMessage;

    /**
     * Picasso-backed loader built in setupDialogsList.
     */
    protected ImageLoader imageLoader;
    /**
     * Holds the channel rows; it is cleared and refilled on each database emission and read by
     * updateEmptyState.
     */
    protected ChannelsListAdapter dialogsAdapter;

    /**
     * Added from background threads; every subscription added here is disposed in onPause, as
     * onResume subscribes again.
     */
    private List<Disposable> disposables = new CopyOnWriteArrayList<>();

    /**
     * Counts resumes and pauses, so a subscription made after its screen paused is disposed.
     */
    private volatile int visits;

    /**
     * Hands the layout, menu and title resources to the base activity.
     */
    public ConversationsListActivity() {
        super(R.layout.activity_conversations_list, R.menu.menu_conversations_list, R.string.title_select_conversation, false);
    }

    /**
     * Only the ZXing scanner's request code is handled here; every other result goes only to the
     * base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case IntentIntegrator.REQUEST_CODE:
                IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                // A null parse result is ignored.
                if (scanResult != null) {
                    // Null contents means the scan was cancelled, so the user is told and the
                    // close is logged instead of anything being parsed.
                    if (scanResult.getContents() == null) {
                        Toast.makeText(this, R.string.cancelled, Toast.LENGTH_LONG).show();
                        FirebaseAnalytics.getInstance(this).logEvent("barcode_scanner_closed", null);
                    } else {
                        String contents = scanResult.getContents();
                        // The parser is handed this activity as its results handler, so the
                        // outcome comes back through onParsed or onError.
                        BarcodeParser barcodeParser = new BarcodeParser(contents);
                        barcodeParser.parse(this, this);
                    }
                }

                break;
            default:
                break;
        }
    }

    /**
     * The progress bar starts visible and animating, and updateConnectionState then settles it
     * from the manager's current state. The manager, the adapter and the click listeners must
     * exist before that call, because it reads twilioManager and may call updateEmptyState, which
     * reads the adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_conversations_list);

        mProgressBar = findViewById(R.id.progressBar);
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressBar.animate();
        mProgressMessage = findViewById(R.id.progressMessage);

        twilioManager = TwilioManager.getInstance();

        setupDialogsList();
        setupClickListeners();

        updateConnectionState();

        // A launch intent that carries an app link is parsed the same way as a scanned barcode.
        handleAppLink(getIntent());
    }

    @Override
    protected void onDestroy() {
        // Disposes whatever is still held; after a normal onPause the list is already empty.
        disposables.forEach(Disposable::dispose);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Bumping the counter before disposal makes a pending onResume task see a changed value
        // and dispose the subscription it is about to make.
        visits++;
        disposables.forEach(Disposable::dispose);
        // Clearing keeps the list from growing across pause and resume cycles.
        disposables.clear();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume takes its own visit number. For example, starting from 0 a resume captures
        // 1, and a pause before the task finishes raises the count to 2, so the task finds 1 != 2.
        final int visit = ++visits;
        // The subscription is built on a background thread, and rows are delivered on the main
        // thread, where the adapter and views are touched.
        AsyncTask.execute(() -> {
            Disposable channelsDisposable = MessengerDatabase.getInstance()
                    .channelDao()
                    .observeChannels()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(channels -> {
                        // Each emission is the full channel list, so the adapter is cleared and
                        // refilled, then re-sorted, and the empty hint is refreshed.
                        dialogsAdapter.clear();
                        dialogsAdapter.setItems(channels);
                        dialogsAdapter.sortChannels();
                        updateEmptyState();
                    });
            // Added before the visit check, so an onPause that runs in between still finds it in
            // the list and disposes it.
            disposables.add(channelsDisposable);
            // One made after onPause is disposed at once.
            if (visit != visits) channelsDisposable.dispose();
        });

        // Sorts the rows already held before the database emits, then refreshes the title and
        // progress display.
        dialogsAdapter.sortChannels();
        updateConnectionState();
        mFirebaseAnalytics.setCurrentScreen(this, "Conversation List", null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Links delivered to an existing instance go through the same parsing as at creation.
        handleAppLink(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Only the settings item is handled here; any other item falls through to the base class.
        if (itemId == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CAMERA_PERMISSION:
                // Only one permission is requested, so the first result decides; a denial or an
                // empty result array does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchBarcodeScanner();
                }
                break;
            default:
                // ignore
                break;
        }
    }

    /**
     * Shows a hint made of two strings joined by a space when the adapter holds no channels, and
     * hides the status line otherwise; visibility is only set when it differs from the wanted
     * value.
     */
    private void updateEmptyState() {
        if (dialogsAdapter.getItemCount() == 0) {
            mProgressMessage.setText(getString(R.string.no_messages) + " " +
                    getString(R.string.new_a_conversation));

            if (mProgressMessage.getVisibility() != View.VISIBLE) {
                mProgressMessage.setVisibility(View.VISIBLE);
            }
        } else if (mProgressMessage.getVisibility() != View.GONE) {
            mProgressMessage.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the title and the progress display from the manager on every call. The four states
     * that are not connected add a suffix, so DISCONNECTED gives the list title, a dash and the
     * disconnected text, while any other state leaves the plain title.
     */
    public void updateConnectionState() {
        // Hides the bar first; the branches below then set the same view to GONE or VISIBLE.
        findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
        String title = getString(R.string.title_conversations_list);
        switch (twilioManager.getConnectionState()) {
            case DENIED:
            case FATAL_ERROR:
            case DISCONNECTED:
            case CONNECTING:
                StringBuilder titleBuilder = new StringBuilder(title);
                titleBuilder.append(" - ");

                // The inner switch picks the suffix text, and CONNECTING shares the default
                // branch.
                switch (twilioManager.getConnectionState()) {
                    case FATAL_ERROR:
                        titleBuilder.append(getString(R.string.fatal_error));
                        break;
                    case DENIED:
                        titleBuilder.append(getString(R.string.connection_denied));
                        break;
                    case DISCONNECTED:
                        titleBuilder.append(getString(R.string.disconnected));
                        break;
                    case CONNECTING:
                    default:
                        titleBuilder.append(getString(R.string.connecting));
                        break;
                }

                title = titleBuilder.toString();
                break;
            default:
        }

        setTitle(title);

        // The list counts as ready only when the client is not connecting and synchronization is
        // COMPLETED or CHANNELS_COMPLETED; a null status always takes the loading branch.
        if (twilioManager.getConnectionState() != ChatClient.ConnectionState.CONNECTING &&
                twilioManager.getSynchronizationStatus() != null &&
                (twilioManager.getSynchronizationStatus() == ChatClient.SynchronizationStatus.COMPLETED ||
                        twilioManager.getSynchronizationStatus() == ChatClient.SynchronizationStatus.CHANNELS_COMPLETED)) {
            if (mProgressBar.getVisibility() != View.GONE) {
                mProgressBar.setVisibility(View.GONE);
            }
            updateEmptyState();
        } else {
            if (mProgressBar.getVisibility() != View.VISIBLE) {
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressBar.animate();
            }

            // While not ready, a known status other than COMPLETED shows the loading text, and a
            // null or COMPLETED status shows the connecting text. For example, CHANNELS_COMPLETED
            // while CONNECTING shows loading, and COMPLETED while CONNECTING shows connecting.
            if (twilioManager.getSynchronizationStatus() != null &&
                    twilioManager.getSynchronizationStatus() != ChatClient.SynchronizationStatus.COMPLETED) {
                mProgressMessage.setText(getString(R.string.loading_messages) + "...");
            } else {
                mProgressMessage.setText(getString(R.string.connecting) + "...");
            }
            if (mProgressMessage.getVisibility() != View.VISIBLE)
                mProgressMessage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void handleConnectionState(ChatClient.ConnectionState connectionState) {
        // Connection changes redraw the whole state, because readiness depends on the connection
        // state and the synchronization status together.
        updateConnectionState();
    }

    @Override
    public void handleSynchronizationStatus(ChatClient.SynchronizationStatus status) {
        // Synchronization changes are handled the same way as connection changes.
        updateConnectionState();
    }

    public void scanBarcode() {
        // Without camera permission only the prompt is shown; if it is granted, the scan starts
        // from onRequestPermissionsResult.
        if (!hasCameraPermission()) {
            requestCameraPermission();
        } else {
            launchBarcodeScanner();
        }
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void handleAppLink(Intent intent) {
        // The extra is read as a Uri under LaunchActivity's key, and its text is parsed just as
        // scanned barcode contents are.
        if (intent.hasExtra(LaunchActivity.APP_LINK_EXTRA)) {
            Uri appLinkData = intent.getParcelableExtra(LaunchActivity.APP_LINK_EXTRA);
            BarcodeParser barcodeParser = new BarcodeParser(appLinkData.toString());
            barcodeParser.parse(this, this);
        }
    }

    private void setupClickListeners() {
        // The compose button opens the dealer list with no prepared message, while the scan button
        // goes through the permission check.
        findViewById(R.id.floating_new_message_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFirebaseAnalytics.logEvent("compose_button_tapped", null);
                Intent intent = new Intent(ConversationsListActivity.this, DealerListActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.floating_scan_barcode_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scanBarcode();
            }
        });
    }

    /**
     * Builds the list adapter with Picasso image loading, tap to open, long press to delete and a
     * relative date format, then attaches it to the DialogsList view.
     */
    private void setupDialogsList() {
        imageLoader = new ImageLoader() {
            @Override
            public void loadImage(ImageView imageView, @Nullable String url, @Nullable Object payload) {
                Picasso.with(ConversationsListActivity.this).load(url).into(imageView);
            }
        };

        DialogsList dialogsList = findViewById(R.id.dialogsList);

        dialogsAdapter = new ChannelsListAdapter(R.layout.conversation_list_item, CustomDialogViewHolder.class,
                new ImageLoader() {
                    @Override
                    public void loadImage(ImageView imageView, @Nullable String url, @Nullable Object payload) {
                        Picasso.with(ConversationsListActivity.this).load(url).into(imageView);
                    }
                });
        dialogsAdapter.setOnDialogClickListener(new DialogsListAdapter.OnDialogClickListener<ChatKitChannel>() {
            @Override
            public void onDialogClick(ChatKitChannel channel) {
                // A plain tap opens the channel with no prepared message.
                openConversation(channel, null);
            }
        });

        dialogsAdapter.setOnDialogLongClickListener(new DialogsListAdapter.OnDialogLongClickListener<ChatKitChannel>() {
            @Override
            public void onDialogLongClick(ChatKitChannel channel) {
                new AlertDialog.Builder(ConversationsListActivity.this)
                        .setMessage(R.string.alert_message_delete_conversation)
                        .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .setPositiveButton(R.string.alert_button_delete_all_participants, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                mFirebaseAnalytics.logEvent("conversation_deleted", null);
                                ChannelEntity channelEntity = channel.getChannelEntity();
                                // With no sid there is nothing to pass to removeAllMembers, so
                                // only the local row is deleted, on a background thread; otherwise
                                // all members are removed by sid.
                                if (channelEntity.sid == null) {
                                    AsyncTask.execute(() -> MessengerDatabase.getInstance().channelDao().deleteChannel(channelEntity));
                                } else {
                                    TwilioManager.getInstance().removeAllMembers(channelEntity.sid);
                                }
                            }
                        })
                        .show();
            }
        });
        dialogsAdapter.setDatesFormatter(new DateFormatter.Formatter() {
            @Override
            public String format(Date d) {
                String formattedDate;
                // Today shows only the time, yesterday shows the localized word, and anything
                // older shows the day, month and year.
                if (DateFormatter.isToday(d)) {
                    formattedDate = DateFormatter.format(d, DateFormatter.Template.TIME);
                } else if (DateFormatter.isYesterday(d)) {
                    formattedDate = getString(R.string.date_header_yesterday);
                } else {
                    formattedDate = DateFormatter.format(d, DateFormatter.Template.STRING_DAY_MONTH_YEAR);
                }
                return formattedDate;
            }
        });
        dialogsList.setAdapter(dialogsAdapter);
    }

    private void launchBarcodeScanner() {
        // Logs the tap and starts the ZXing scan; its result returns to onActivityResult under the
        // integrator's request code.
        FirebaseAnalytics.getInstance(this).logEvent("barcode_button_tapped", null);

        IntentIntegrator scanner = new IntentIntegrator(ConversationsListActivity.this);
        scanner.initiateScan();
    }

    private void requestCameraPermission() {
        final String[] permissions = { Manifest.permission.CAMERA };

        // The answer arrives in onRequestPermissionsResult under REQUEST_CAMERA_PERMISSION.
        ActivityCompat.requestPermissions(this, permissions, REQUEST_CAMERA_PERMISSION);
    }

    @Override
    public void onParsed(BarcodeParser parser) {
        // The prepared text message and the dealer id from the code decide which dealer flow runs.
        startDealerSearch(parser.getTextMessage(), parser.getDealerId());
    }

    @Override
    public void onError(String errorMessage) {
        // Parse failures show the parser's message after the unreadable-barcode text.
        showMessageWithSuffix(R.string.error, R.string.unable_read_barcode, errorMessage);
    }

    /**
     * With no dealer id the dealer list opens with the prepared message. With one, the dealer is
     * looked up under the session's chat URL plus /dealers, and the first dealer returned decides
     * the next step: exactly one team leads to a user lookup and a direct conversation, while any
     * other team count opens the dealer list for that dealer.
     */
    private void startDealerSearch(final String message, String dealerId) {
        ConsumerAuthSessionData sessionData = new ConsumerAuthSessionData(this);
        String url = sessionData.getChatUrlForType() + "/dealers";

        if(dealerId != null) {
            // A new queue is made for each search and reused for the follow-up user request.
            RequestQueue queue = Volley.newRequestQueue(this);

            DealerSearchRequest dealerLookupRequest = new DealerSearchRequest();
            dealerLookupRequest.setDealerId(dealerId);

            Response.Listener<DealerSearchResults> successListener = new Response.Listener<DealerSearchResults>() {
                @Override
                public void onResponse(DealerSearchResults results) {
                    // Each callback hides the bar that was shown when its request was queued.
                    findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
                    // A response can arrive and still report failure; its own error message is
                    // then shown.
                    if(!results.getSuccess()){
                        showMessageWithSuffix(R.string.error, R.string.unable_retrieve_dealer_list, results.getErrorMessage());
                    } else  {
                        if (results.getDealers() != null && results.getDealers().size() >= 1) {
                            // Only the first dealer returned is used.
                            Dealer dealer = results.getDealers().get(0);
                            // A dealer with a single team: look up its users and open a conversation directly
                            if (dealer.getTeams().size() == 1) {
                                // This url and the listener below shadow the outer ones; the
                                // dealer id is URI-encoded for the query string.
                                String url = "https://api.dealer-chat.example/v1/chat/customer/dealerusersformessagerequest?dealerId=" + Uri.encode(dealerId) + "&teamId=" + dealer.getTeams().get(0).getId();
                                Response.Listener<UserSearchResult> successListener = new Response.Listener<UserSearchResult>() {
                                    @Override
                                    public void onResponse(final UserSearchResult searchResult) {
                                        findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
                                        // The conversation is started with the whole user list; a
                                        // missing or empty list means no user can receive
                                        // messages.
                                        if (searchResult.getDealerUserResults() != null && searchResult.getDealerUserResults().size() != 0) {
                                            startDealerConversation(searchResult.getDealerUserResults(), new AsyncResponse.Listener<ChatKitChannel>() {
                                                @Override
                                                public void onSuccess(@Nullable ChatKitChannel chatKitChannel) {
                                                    // The new channel opens with the scanned message
                                                    // prepared.
                                                    openConversation(chatKitChannel, message);
                                                }

                                                @Override
                                                public void onError(AsyncError error) {
                                                    showMessageWithSuffix(R.string.error, R.string.unable_create_conversation, error.getMessage());
                                                }
                                            });
                                        } else {
                                            showMessage(R.string.dealer_message, R.string.no_user_available_receive_messages);
                                        }
                                    }
                                };

                                Response.ErrorListener errorListener = new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
                                        // A failed user lookup shows the raw Volley message in a
                                        // titled dialog, while a failed dealer lookup below shows
                                        // the error's text after a fixed message.
                                        showTitledDialog(getString(R.string.error), error.getMessage());
                                    }
                                };

                                VolleyObjectRequest<UserSearchResult> searchForDealerRequest = new VolleyObjectRequest<>(url, UserSearchResult.class, ConversationsListActivity.this, successListener, errorListener);
                                queue.add(searchForDealerRequest);
                                findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                            } else {
                                // Dealers with zero or several teams go to the list screen, which
                                // is given the dealer id and the message.
                                Intent intent = new Intent(ConversationsListActivity.this, DealerListActivity.class);
                                // The dealer id key is a plain string, so DealerListActivity has to
                                // read the same literal key.
                                intent.putExtra("select-dealer-id", dealerId);
                                intent.putExtra(CONVERSATION_PREPARED_MESSAGE, message);
                                startActivity(intent);
                            }
                        } else {
                            // A successful response with no dealers is reported the same way as
                            // having no available users.
                            showMessage(R.string.dealer_message, R.string.no_user_available_receive_messages);
                        }
                    }
                }
            };

            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
                    showMessageWithSuffix(R.string.error, R.string.unable_retrieve_dealer_list, error.toString());
                }
            };
            // Built from the lookup request, which carries only the dealer id, and the result
            // class; the bar is shown once the request is queued.
            VolleyObjectRequest<DealerSearchResults> dealerListRequest = new VolleyObjectRequest<> (url,
                    dealerLookupRequest,
                    DealerSearchResults.class,
                    this,
                    successListener,
                    errorListener);

            queue.add(dealerListRequest);
            findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        } else {
            // With no dealer id the user picks a dealer, and the scanned message is carried along.
            Intent intent = new Intent(this, DealerListActivity.class);
            intent.putExtra(CONVERSATION_PREPARED_MESSAGE, message);
            startActivity(intent);
        }
    }
}
