/*
 * Sends the text typed on this screen to the cloud as feedback. The send button trims the text and
 * ignores it if nothing is left. Otherwise it sends the text with the current user's token through
 * a fresh JaybirdAPIClient. The answer comes back through a FeedbackResponse, which clears the box
 * on success and opens a one-button dialog with the result either way.
 */
package com.quarinia.reign;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.quarinia.reign.api.JaybirdAPIClient;
import com.quarinia.reign.api.callbacks.FeedbackResponse;
import com.quarinia.reign.api.objects.User;
import com.quarinia.reign.helpers.NavDrawerHelper;

/**
 * The user writes a message, which goes to the cloud as a feedback request; a dialog tells
 * whether it arrived.
 */
public class FeedbackActivity extends AppCompatActivity {

    /**
     * Set once in onCreate. It is read by sendFeedback and cleared by the success callback, so it
     * must exist before the button can be pressed.
     */
    private EditText mMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The drawer is given the feedback selection constant, so the drawer gets the toolbar and
        // knows which screen is open.
        NavDrawerHelper.make(this, toolbar, NavDrawerHelper.SELECTION_FEEDBACK);

        mMessage = (EditText) findViewById(R.id.feedback_message);
        Button send = (Button) findViewById(R.id.feedback_send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedback();
            }
        });
    }

    private void sendFeedback() {
        // Trimming first means text made only of spaces or line breaks counts as empty and is not
        // sent.
        String message = mMessage.getText().toString().trim();
        // An empty message is not sent.
        if (message.length() == 0) {
            return;
        }
        // The same user object supplies both the client's user (used only in its failure log) and
        // the token for the request's Authorization header.
        User user = JaybirdApplication.getCurrentUser();
        new JaybirdAPIClient(user).sendFeedback(user.getAuthToken(), message, new FeedbackResponse() {
            @Override
            public void onSuccess() {
                // The text is cleared only on success, so after a failure the message stays in the
                // box and can be sent again.
                mMessage.setText("");
                showDialog(R.string.success, R.string.feedback_sent_message);
            }

            @Override
            public void onFailure() {
                showDialog(R.string.error, R.string.feedback_error_message);
            }
        });
    }

    /**
     * Both arguments are string resource ids, not text; they go straight to the builder's resource
     * overloads.
     */
    private void showDialog(int title, int message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The OK button only closes the dialog; no other action follows either
                        // result.
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
