/*
 * Base activity that gives its subclasses simple alert dialogs with a single OK button.
 * showMessage and showMessageWithSuffix both funnel into showResourceDialog, which builds the
 * message from string resources and can add an optional suffix; showTitledDialog takes plain
 * strings instead.
 */
package com.obbetix.messenger.android;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.obbetix.messenger.android.microcatmessenger.R;

public class BaseActivity extends AppCompatActivity {
    protected void showMessage(int title, int message) {
        this.showMessageWithSuffix(title, message, null);
    }

    protected void showMessageWithSuffix(int title, int message, String suffix) {
        this.showResourceDialog(title, message, suffix, " ");
    }

    public void showResourceDialog(int title, int message, String suffix, String delimiter) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title);

        // A null suffix passes the resource id straight to the builder. Otherwise the text is
        // resolved and joined, e.g. "Scan failed" + " " + "404" gives "Scan failed 404".
        if (suffix == null) {
            builder.setMessage(message);
        } else {
            builder.setMessage(this.getString(message) + delimiter + suffix);
        }

        // The listener is null, so tapping OK only dismisses the dialog.
        builder.setPositiveButton(R.string.button_ok, null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void showTitledDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton(R.string.button_ok, null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
