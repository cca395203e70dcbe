/*
 * Base for the messaging screens. A subclass constructor passes in the layout, menu, title and
 * back-arrow flag, and onCreate and onCreateOptionsMenu apply them. Each resume hands the activity
 * to TwilioManager and asks it to connect. The empty chat-event hooks let subclasses override only
 * the events they need. Starting a conversation builds a channel attribute map and finds or
 * creates the channel off the main thread, with the result going to a listener. openConversation
 * opens ConversationActivity for a channel's GUID.
 */
package com.obbetix.messenger.android.messaging;

import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.appcompat.app.ActionBar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obbetix.messenger.android.BaseActivity;
import com.obbetix.messenger.android.data.MessengerDatabase;
import com.obbetix.messenger.android.data.entities.chatkit.ChatKitChannel;
import com.obbetix.messenger.android.dealer.model.UserResult;
import com.obbetix.messenger.android.microcatmessenger.R;
import com.obbetix.messenger.android.storage.ConsumerAuthSessionData;
import com.obbetix.messenger.android.twilio.AsyncResponse;
import com.obbetix.messenger.android.twilio.TwilioManager;
import com.twilio.chat.ChatClient;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class BaseMessagingActivity extends BaseActivity {

   public static final String CREATE_CONVERSATION_REQUEST = "conversation-create-for-dealer";
   public static final String CONVERSATION_PREPARED_MESSAGE = "conversation-prepared-message";

   /**
    * Set only by the constructor from subclass arguments and read later in onCreate and
    * onCreateOptionsMenu.
    */
   private final boolean mMenuBackEnabled;
   private final int mMenuResId;
   private final int mMenuTitleResId;
   private final int mLayoutResId;

   /**
    * Assigned in onCreate, so openConversation relies on onCreate having already run.
    */
   protected FirebaseAnalytics mFirebaseAnalytics;

   public BaseMessagingActivity(int layoutResId, int menuResId, int titleResId, boolean menuBackEnabled) {
      mLayoutResId = layoutResId;
      mMenuResId = menuResId;
      mMenuTitleResId = titleResId;
      mMenuBackEnabled = menuBackEnabled;
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(mLayoutResId);

      mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

      ActionBar actionBar = getSupportActionBar();
      // Without an action bar only the back arrow and title are skipped; the layout and analytics
      // are already set up.
      if (actionBar == null) return;
      if (mMenuBackEnabled) actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setTitle(mMenuTitleResId);
   }

   /**
    * Empty defaults, so a subclass overrides only the chat events it handles.
    */
   public void handleConnectionState(ChatClient.ConnectionState connectionState) {
   }

   public void handleSynchronizationStatus(ChatClient.SynchronizationStatus status) {
   }

   public void handleUserUpdate(String identity, String state) {
   }

   public void handleStatusUpdate(String userId, String newStatus) {
   }

   public void onTypingStarted(String channelSid, String identity) {
   }

   public void onTypingEnded(String channelSid, String identity) {
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      getMenuInflater().inflate(mMenuResId, menu);
      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // The up arrow enabled in onCreate arrives as android.R.id.home and is treated as a plain
      // back press.
      if (item.getItemId() == android.R.id.home) {
         onBackPressed();
         return true;
      }
      return super.onOptionsItemSelected(item);
   }

   @Override
   protected void onResume() {
      super.onResume();

      // Twilio related
      TwilioManager.getInstance().setActivity(this);
      // Called on every resume, so the activity most recently brought to the front is the one
      // handed to the manager.
      TwilioManager.getInstance().connectIfNecessary();
   }

   protected void startCustomerConversation(UserResult user, AsyncResponse.Listener<ChatKitChannel> listener) {
      ConsumerAuthSessionData session = new ConsumerAuthSessionData(this);

      // Hashmap of attributes
      Map<String, String> attributes = new HashMap<>();
      // The other party's shop details come from the chosen user, while the own shop name comes
      // from the stored session.
      attributes.put("shopName", user.getShopName());
      attributes.put("shopUser", user.getDisplayName());
      attributes.put("shopUserId", user.getUserID());
      attributes.put("dealerName", session.getShopName());

      // Find or create the chatkit channel in the background
      AsyncTask.execute(() -> {
         ChatKitChannel channel = MessengerDatabase.getInstance().channelDao()
                 .getOrCreateChannel(Collections.singletonList(user.getUserID()), attributes);
         listener.onSuccess(channel); // will call back via the listener
      });

      // Log analytics event
      FirebaseAnalytics.getInstance(this).logEvent("start_customer_conversation", null);
   }

   protected void startDealerConversation(Set<UserResult> dealerUsers, AsyncResponse.Listener<ChatKitChannel> listener) {
      // With an empty set the method shows a message and returns without creating a channel,
      // logging an event or finishing.
      if (dealerUsers.size() == 0) {
         showMessage(R.string.dealer_message, R.string.no_user_available_receive_messages);
         return;
      }

      List<String> dealerUserIds = new LinkedList<>();
      String dealerName = null;
      for (UserResult user : dealerUsers) {
         dealerUserIds.add(user.getUserID());
         // Overwritten on every pass, so dealerName ends as the shop name of whichever user the
         // set yields last.
         dealerName = user.getShopName();
      }

      ConsumerAuthSessionData consumer = new ConsumerAuthSessionData(this);

      // Hashmap of attributes
      Map<String, String> attributes = new HashMap<>();
      attributes.put("dealerName", dealerName);
      attributes.put("isGenericDealerRequest", "YES");
      attributes.put("shopName", consumer.getShopName());
      // Java string concatenation turns a null first or last name into the text "null".
      attributes.put("shopUser", consumer.getFirstName() + " " + consumer.getLastName());
      attributes.put("shopUserId", consumer.getUserId());

      AsyncTask.execute(() -> {
         ChatKitChannel channel = MessengerDatabase.getInstance().channelDao().getOrCreateChannel(dealerUserIds, attributes);
         listener.onSuccess(channel);
      });

      // Log analytics event
      FirebaseAnalytics.getInstance(this).logEvent("start_dealer_conversation", null);

      // Close this current activity
      finish();
   }

   protected void openConversation(ChatKitChannel channel, String preparedMessage) {
      Bundle bundle = new Bundle();
      bundle.putString("conversation_id", channel.getGuid());
      mFirebaseAnalytics.logEvent("conversation_selected", bundle);

      Intent intent = new Intent(this, ConversationActivity.class);
      intent.putExtra(ConversationActivity.CHANNEL_GUID, channel.getGuid());
      // The prepared message is optional and is added as an extra only when given.
      if (preparedMessage != null) {
         intent.putExtra(CONVERSATION_PREPARED_MESSAGE, preparedMessage);
      }
      startActivity(intent);
   }

   @Override
   public void setTitle(CharSequence title) {
      // The title goes to the action bar when there is one and otherwise to the window title.
      ActionBar ab = getSupportActionBar();
      if (ab == null) {
         super.setTitle(title);
      } else {
         ab.setTitle(title);
      }
   }

   @Override
   public void setTitle(int titleId) {
      ActionBar ab = getSupportActionBar();
      if (ab == null) {
         super.setTitle(titleId);
      } else {
         ab.setTitle(titleId);
      }
   }

   protected void registerKeyboardVisibilityListener(OnKeyboardVisibilityListener listener) {
      final View parentView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
      parentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
         private final int defaultKeyboardHeightDP = 100;
         // 100 dp plus 48 on Lollipop and newer gives a threshold of 148 dp.
         private final int EstimatedKeyboardDP = defaultKeyboardHeightDP + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 48 : 0);
         private final Rect rect = new Rect();
         private boolean alreadyOpen;

         @Override
         public void onGlobalLayout() {
            // Converted to pixels on every layout pass; at a density of 2.0, 148 dp becomes 296
            // px.
            int keyboardHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, EstimatedKeyboardDP, parentView.getResources().getDisplayMetrics());
            parentView.getWindowVisibleDisplayFrame(rect);
            // Root height minus the visible frame height; a 1920 px root with an 1100 px visible
            // frame gives 820, which passes 296, so the keyboard counts as shown.
            int heightDiff = parentView.getRootView().getHeight() - (rect.bottom - rect.top);
            boolean isShown = heightDiff >= keyboardHeight;

            // alreadyOpen starts false, so a first layout without a keyboard is ignored and the
            // listener fires only when the state flips.
            if (isShown == alreadyOpen) {
               Log.i("Keyboard state", "Ignoring global layout change...");
               return;
            }
            alreadyOpen = isShown;
            listener.onKeyboardVisibilityChanged(isShown);
         }
      });
   }

}
