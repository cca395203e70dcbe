/*
 * Starts the app in Robolectric at LaunchActivity, follows it to the registration shop-type
 * screen, and prints that screen's class name, action-bar title and the texts it shows. It asserts
 * nothing beyond reaching that screen, so it works as a runnable start example.
 */
package com.obbetix.messenger.android;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;

import com.obbetix.messenger.android.registration.LaunchActivity;
import com.obbetix.messenger.android.registration.RegistrationShopTypeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start: Robolectric hosts the app, which starts through App and LaunchActivity
 * against the backend stand-in; prints the screen it reaches.
 */
public class StartExample extends AppTestCase {

    @Test
    public void start() {
        // setup() runs the activity through create, start and resume, so the launch logic has
        // already acted by the time get() returns.
        Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // next() is expected to hand back the RegistrationShopTypeActivity that the launch screen
        // starts.
        Activity screen = next(launch, RegistrationShopTypeActivity.class);
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        // The cast is needed because getSupportActionBar() exists only on AppCompatActivity.
        System.out.println("Title: " + ((AppCompatActivity) screen).getSupportActionBar().getTitle());
        for (String text : texts(screen)) {
            System.out.println("Shows: " + text);
        }
    }
}
