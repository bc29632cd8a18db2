/*
 * Shares the screenshot saved as shareimage.jpg in the app's external files directory, with an
 * editable message, to Facebook, Twitter or both. The choice lives in two boolean flags. Image
 * taps and checkbox changes both go through toggle methods that flip a flag and then copy it onto
 * its checkbox. The share button starts the tweet composer first. When the composer returns,
 * onActivityResult starts the Facebook dialog if Facebook is chosen, or else finishes. Facebook
 * results come back through the CallbackManager, and a successful post closes the activity.
 */
package com.quarinia.reign.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.quarinia.reign.R;
import com.quarinia.reign.view.ButtonBar;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.io.File;

/**
 * ShareActivity shares the saved screenshot and a message to Facebook and/or Twitter.
 */
public class ShareActivity extends AppCompatActivity {
  private static final String TAG = ShareActivity.class.getSimpleName();

  /**
   * Request code for the tweet composer. onActivityResult uses it to tell the Twitter return apart
   * from results that belong to the Facebook callbackManager.
   */
  static int REQUEST_TWITTER = 10;

  private ImageView mScreenShotImageView;
  private EditText mShareText;

  private ImageView mFacebookImageView;
  private ImageView mTwitterImageView;

  private CheckBox mFacebookCheckbox;
  private CheckBox mTwitterCheckbox;

  private boolean shareToFacebook = false;
  private boolean shareToTwitter = false;

  /**
   * Created in onCreate and needed by onActivityResult, which forwards every result that does not
   * carry REQUEST_TWITTER to it.
   */
  CallbackManager callbackManager;
  ShareDialog shareDialog;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_share);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    mFacebookImageView = (ImageView) findViewById(R.id.fb_image);
    mTwitterImageView = (ImageView) findViewById(R.id.twitter_image);

    mFacebookCheckbox = (CheckBox) findViewById(R.id.fb_share_checkbox);
    mTwitterCheckbox = (CheckBox) findViewById(R.id.twitter_share_checkbox);

    mFacebookImageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        toggleFacebookSharing();
      }
    });

    // The box has already changed when this fires. A change that setFacebookState made from the
    // flag leaves the flag alone; only a tap on the box itself flips it.
    mFacebookCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Suppose the box is checked but the share dialog cannot show photos. The toggle forces
        // the flag false and unchecks the box. That second change arrives here with isChecked
        // equal to the flag, so it is ignored.
        if (isChecked != shareToFacebook) toggleFacebookSharing();
      }
    });

    mTwitterImageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        toggleTwitterSharing();
      }
    });

    // Same guard as the Facebook box. When setTwitterState calls setChecked from the flag,
    // isChecked already equals shareToTwitter, so the flag is not flipped a second time.
    mTwitterCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked != shareToTwitter) toggleTwitterSharing();
      }
    });

    ButtonBar buttonBar = (ButtonBar) findViewById(R.id.button_bar);
    buttonBar.setOnClickListener(new ButtonBar.ButtonBarClickListener() {
      @Override
      public void onLeftButtonClick() {
        // no-op; nothing for this (single button) implementation of buttonbar.
      }

      @Override
      public void onRightButtonClick() {
        // With neither network chosen, an alert is shown and nothing is shared.
        if (!shareToFacebook && !shareToTwitter) {
          showSelectSocial();
        } else {
          shareToSocial();
        }
      }
    });

    mScreenShotImageView = (ImageView) findViewById(R.id.bitmap);
    mShareText = (EditText) findViewById(R.id.share_text);

    // The decode runs off the main thread, so the preview appears only after onPostExecute.
    loadImage();

    // The message extra is optional. Without it the text field keeps its layout default.
    Bundle args = getIntent().getExtras();
    if ((args != null) && (args.containsKey("share_message"))) {
      mShareText.setText(args.getString("share_message"));
    }

    // The callback must be registered here, before any share, so that forwarded results reach it.
    callbackManager = CallbackManager.Factory.create();

    shareDialog = new ShareDialog(ShareActivity.this);
    shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
      @Override
      public void onSuccess(Sharer.Result result) {
        Log.d(TAG, "Post ID: " + result.getPostId());
        // Only a successful post closes the screen. Cancel and error leave it open so the user can
        // try again.
        ShareActivity.this.finish();
      }

      @Override
      public void onCancel() {
        Log.d(TAG, "FB Share cancelled");
      }

      @Override
      public void onError(FacebookException error) {
        error.printStackTrace();
        Log.e(TAG, error.getMessage());
      }
    });

    // Runs after the listeners are attached, so its setChecked calls fire them. Each flag already
    // matches its box at that point, so no toggle happens.
    checkForNativeApps();
  }

  /**
   * Enables Facebook sharing only if the share dialog can show photo content; Twitter sharing
   * is always enabled.
   */
  private void checkForNativeApps() {
    if (ShareDialog.canShow(SharePhotoContent.class)) {
      // Facebook installed
      Log.d(TAG, "FB installed");
      shareToFacebook = true;
    } else {
      Log.d(TAG, "FB not installed");
      shareToFacebook = false;
    }

    shareToTwitter = true;

    setFacebookState();
    setTwitterState();
  }


  private void loadImage() {
    AsyncTask<Void, Void, Bitmap> load = new AsyncTask<Void, Void, Bitmap>() {
      @Override
      protected Bitmap doInBackground(Void... voids) {
        // decodeFile returns null when the file is missing or cannot be decoded. In that case
        // onPostExecute passes null and the preview stays empty.
        return (BitmapFactory.decodeFile(getExternalFilesDir(null) + "/shareimage.jpg"));
      }

      @Override
      protected void onPostExecute(Bitmap loadedBitmap) {
        mScreenShotImageView.setImageBitmap(loadedBitmap);
      }
    };
    load.execute();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean response;
    switch (item.getItemId()) {
      // The toolbar's up arrow behaves exactly like the back button.
      case android.R.id.home:
        super.onBackPressed();
        response = true;
        break;

      default:
        response = super.onOptionsItemSelected(item);
    }

    return response;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    super.onActivityResult(requestCode, resultCode, data);

    Log.d(TAG, "requestcode: " + requestCode);
    // resultCode is not checked, so a Facebook share follows the composer's return whatever the
    // user did in it.
    if (requestCode == REQUEST_TWITTER) {
      if (shareToFacebook) {
        shareOnFacebook();
      } else {
        finish();
      }
    } else {
      callbackManager.onActivityResult(requestCode, resultCode, data);
    }
  }

  private void toggleFacebookSharing() {
    // Availability is checked again on every toggle. If the dialog cannot show photos, the flag
    // ends false whatever it was, and the error alert appears.
    if (ShareDialog.canShow(SharePhotoContent.class)) {
      shareToFacebook = !shareToFacebook;
    } else {
      shareToFacebook = false;
      showFBError();
    }

    // Copying the flag to the box fires the checkbox listener only if the box actually changes,
    // and the listener then sees matching values.
    setFacebookState();
  }

  private void setFacebookState() {
    mFacebookCheckbox.setChecked(shareToFacebook);
  }

  private void toggleTwitterSharing() {
    shareToTwitter = !shareToTwitter;
    setTwitterState();
  }

  private void setTwitterState() {
    mTwitterCheckbox.setChecked(shareToTwitter);
  }

  private void shareToSocial() {
    // When both are chosen, only the composer starts here. The Facebook share runs later from
    // onActivityResult.
    if (shareToTwitter) {
      final Intent intent = new TweetComposer.Builder(this)
          .text(mShareText.getText().toString())
          .image(Uri.fromFile(new File(getExternalFilesDir(null).getAbsolutePath() + "/shareimage.jpg")))
          .createIntent();

      startActivityForResult(intent, REQUEST_TWITTER);
    } else {
      shareOnFacebook();
    }
  }

  private void shareOnFacebook() {
    BitmapFactory.Options options = new BitmapFactory.Options();
    // The bitmap is decoded again on the main thread at share time, independently of the preview
    // bitmap.
    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
    final Bitmap bitmap =
        BitmapFactory.decodeFile(getExternalFilesDir(null).getAbsolutePath() + "/shareimage.jpg", options);

    SharePhoto sharePhoto = new SharePhoto.Builder()
        .setBitmap(bitmap)
        .setCaption(mShareText.getText().toString())
        .build();

    SharePhotoContent sharePhotoContent = new SharePhotoContent.Builder()
        .addPhoto(sharePhoto)
        .build();

    // The outcome returns through onActivityResult, then callbackManager, to the callback
    // registered in onCreate.
    shareDialog.show(sharePhotoContent);
  }

  private void showSelectSocial() {
    new AlertDialog.Builder(ShareActivity.this)
        .setTitle(getString(R.string.no_sharing_selected))
        .setMessage(getString(R.string.no_sharing_selected_message))
        .setCancelable(false)
        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            // nothing to do
          }
        })
        .show();
  }

  private void showFBError() {
    new AlertDialog.Builder(ShareActivity.this)
        .setTitle(getString(R.string.fb_not_installed_title))
        .setMessage(getString(R.string.fb_not_installed_message))
        .setCancelable(false)
        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            // nothing to do
          }
        })
        .show();
  }
}
