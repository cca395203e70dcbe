/*
 * Gives each Robolectric test a fresh backend before it runs and clean singletons after it.
 * Teardown first drains background work so nothing reaches the reset state. Tests drive the paused
 * main looper by hand through waitFor, on which the other helpers build: finishBackgroundWork
 * waits for a marker task, and next waits for a started intent and then launches it.
 */
package com.obbetix.messenger.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obbetix.messenger.android.backend.BackendServer;
import com.obbetix.messenger.android.data.MessengerDatabase;
import com.obbetix.messenger.android.twilio.TwilioManager;
import com.squareup.picasso.Picasso;
import com.twilio.chat.ChatService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the app's tests: starts the backend stand-in, idles the paused main looper while
 * background work finishes, launches the activities the app starts, and resets the static state
 * (chat manager, database, Picasso, chat service) that outlives one test in the same sandbox.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @Before
    public void startBackend() throws Exception {
        BackendServer.start();
        // Reset after start, so each test begins from the server's initial state.
        BackendServer.reset();
    }

    @After
    public void resetStaticState() throws Exception {
        // Drained first, so no task from this test writes into the database or chat manager after
        // they are reset.
        finishBackgroundWork();
        TwilioManager.getInstance().reset();
        ChatService.reset();
        // The database is left open: closing it would wait for queries still running in the
        // background; the next test's application gets a database of its own.
        setStatic(MessengerDatabase.class, "instance", null);
        // Cleared by reflection so the next getInstance builds new singletons.
        setStatic(TwilioManager.class, "instance", null);
        setStatic(Picasso.class, "singleton", null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // Needs the exact private field name; if it is absent this throws NoSuchFieldException and
        // teardown fails.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Idles the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Idled before each check, so callbacks that background work posted to the main thread
            // run and can make the condition true.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so a condition met at the deadline still passes.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                // A short sleep gives background threads time to run without busy spinning.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Idles the main looper until the app's AsyncTasks queued so far have run (they run one at a
     * time, in order), so that none of a test's own background work reaches what comes after it.
     */
    public static void finishBackgroundWork() {
        AtomicBoolean done = new AtomicBoolean();
        // The marker task is queued behind the tasks already waiting, so done turns true only
        // after they have run.
        AsyncTask.execute(() -> done.set(true));
        waitFor("background work", done::get);
    }

    /** Waits for the activity to start another one, and launches it as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent[] started = new Intent[1];
        // Each polled intent is stored. getNextStartedActivity takes it off the shadow's queue, so
        // the assertion below sees the intent that ended the wait.
        waitFor(expected.getSimpleName(), () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        // Compared by class name, so starting a different activity fails the test and names the
        // component that was started.
        assertTrue("started " + started[0].getComponent(), started[0].getComponent().getClassName().equals(expected.getName()));
        // setup takes the new activity through create, start and resume with the intent that was
        // actually started.
        return Robolectric.buildActivity(expected, started[0]).setup().get();
    }

    /** The texts of the visible TextViews (buttons and fields included) in the activity. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // A view that is not visible is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out. Buttons and EditTexts count because they extend TextView.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    public static App app() {
        // Casts the Robolectric application to App, which is the type the tests expect.
        return (App) RuntimeEnvironment.getApplication();
    }
}
