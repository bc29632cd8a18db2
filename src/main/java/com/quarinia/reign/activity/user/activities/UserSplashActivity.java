/*
 * Shows the entry screen with login and join buttons over a cross-fading background slideshow.
 * When the application already holds a user with a non-empty auth token, it jumps straight to the
 * dashboard. It first makes sure a user row exists in the local database. The slideshow alternates
 * between two stacked image views, even indexes in one and odd in the other. onResume starts it
 * and onPause removes the pending runnable.
 */
package com.quarinia.reign.activity.user.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.quarinia.reign.JaybirdApplication;
import com.quarinia.reign.R;
import com.quarinia.reign.activity.dashboard.DashboardActivity;
import com.quarinia.reign.activity.settings.ChargeReignActivity;
import com.quarinia.reign.api.objects.User;
import com.quarinia.reign.data.db.DataServiceLayer;
import com.quarinia.reign.helpers.IntercomHelper;

public class UserSplashActivity extends AppCompatActivity {

    private static final String TAG = UserSplashActivity.class.getSimpleName();
    /**
     * Length of each fade in milliseconds; at half of RUNNABLE_DELAY a fade ends about two seconds
     * before the next one starts.
     */
    private static final int ANIMATION_DURATION = 2000;
    /**
     * Must equal the number of drawables put into backgroundResIds, because the index wraps at
     * this count.
     */
    private static final int BACKGROUND_COUNT = 6; //This is how many background there are
    private static final int RUNNABLE_DELAY = 4000; //4 seconds


    private ImageView jaybirdLogo;
    private ImageView splashBackgroundEven;
    private ImageView splashBackgroundOdd;
    private Button loginButton;
    private Handler animationHandler;
    private Runnable animationRunnable;
    /**
     * Not reset on resume, so the slideshow carries on from the last image after a pause.
     */
    private int backgroundIndex = 0;
    private int[] backgroundResIds;
    private User mUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null user or an empty token leaves the visitor on this screen with the buttons.
        mUser = JaybirdApplication.getCurrentUser();
        setContentView(R.layout.activity_user_splash);

        if(getActionBar() != null) {
            getActionBar().hide();
        }

        jaybirdLogo = (ImageView) findViewById(R.id.jaybird_logo);
        splashBackgroundEven = (ImageView) findViewById(R.id.splash_background_even);
        splashBackgroundOdd = (ImageView) findViewById(R.id.splash_background_odd);

        //Check to see if a user row exists in the DB
        if (!DataServiceLayer.doesUserRowExist(getApplicationContext())) {
            DataServiceLayer.createUserRow(getApplicationContext());
        }

        loginButton = (Button) findViewById(R.id.button_user_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityOptionsCompat options = ActivityOptionsCompat.
                        makeSceneTransitionAnimation(UserSplashActivity.this,
                                // Now we provide a list of Pair items which contain the view we can transitioning from, and the name of the view it is
                                // transitioning to, in the launched activity
                                Pair.create((View) loginButton, "login_button"),
                                Pair.create((View) jaybirdLogo, "jaybird_logo"));

                Intent userLoginIntent = new Intent(UserSplashActivity.this, UserLoginActivity.class);
                startActivity(userLoginIntent, options.toBundle());
            }
        });

        Button join = (Button) findViewById(R.id.button_user_join);
        join.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent i = new Intent(UserSplashActivity.this, ChargeReignActivity.class);
                startActivity(i);
            }
        });

        // All three checks must pass; a token of "" keeps the splash screen.
        if (mUser != null && mUser.getAuthToken() != null && mUser.getAuthToken().length() > 0) {
            sendToDashboard();
            IntercomHelper.registerUser(mUser);
        }
    }

    private void sendToDashboard() {
        Intent i = new Intent(UserSplashActivity.this, DashboardActivity.class);
        // Clearing the task drops this splash from the back stack, so back from the dashboard does
        // not return here.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        overridePendingTransition(0,0); //0 for no animation
    }

    private void startBackgroundAnimation() {
        // Built once and reused on later resumes.
        if(backgroundResIds == null) {
            backgroundResIds = new int[BACKGROUND_COUNT];
            backgroundResIds[0] = R.drawable.splash1;
            backgroundResIds[1] = R.drawable.splash2;
            backgroundResIds[2] = R.drawable.splash3;
            backgroundResIds[3] = R.drawable.splash4;
            backgroundResIds[4] = R.drawable.splash5;
            backgroundResIds[5] = R.drawable.splash6;
        }

        // A new handler and runnable are made on each resume; onPause removes the one stored here,
        // which is the one pending.
        animationHandler = new Handler();
        animationRunnable = new Runnable() {
            @Override
            public void run() {
                // Index 5 wraps to 0, any other index steps by one, giving 1, 2, 3, 4, 5, 0, 1 and
                // so on.
                if(backgroundIndex + 1 >= BACKGROUND_COUNT) {
                    backgroundIndex = 0;
                }
                else {
                    backgroundIndex++;
                }

                // Even index to the even view. For example, index 2 fades splash3 in on the even
                // view while the odd view fades out and has its drawable cleared.
                if(backgroundIndex % 2 == 0) {
                    splashBackgroundEven.setAlpha(0.0f);
                    splashBackgroundEven.setVisibility(View.VISIBLE);
                    splashBackgroundEven.setImageResource(backgroundResIds[backgroundIndex]);
                    // Clearing the listener matters because a ViewPropertyAnimator keeps its
                    // listener. Otherwise this view's earlier fade-out listener would hide and
                    // clear it when the fade-in ends.
                    splashBackgroundEven.animate().alpha(1.0f).setDuration(ANIMATION_DURATION).setListener(null);
                    splashBackgroundOdd.animate().alpha(0.0f).setDuration(ANIMATION_DURATION).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            splashBackgroundOdd.setVisibility(View.INVISIBLE);
                            splashBackgroundOdd.setImageDrawable(null);
                        }
                    });
                }
                else {
                    splashBackgroundOdd.setAlpha(0.0f);
                    splashBackgroundOdd.setVisibility(View.VISIBLE);
                    splashBackgroundOdd.setImageResource(backgroundResIds[backgroundIndex]);
                    splashBackgroundOdd.animate().alpha(1.0f).setDuration(ANIMATION_DURATION).setListener(null);
                    splashBackgroundEven.animate().alpha(0.0f).setDuration(ANIMATION_DURATION).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            splashBackgroundEven.setVisibility(View.INVISIBLE);
                            splashBackgroundEven.setImageDrawable(null);
                        }
                    });
                }
                // Reschedules itself, so a new image starts fading in every 4000 ms until onPause
                // removes it.
                animationHandler.postDelayed(this, RUNNABLE_DELAY);
            }
        };
        // The first change comes after four seconds, so the layout's initial background shows
        // first.
        animationHandler.postDelayed(animationRunnable, RUNNABLE_DELAY);
    }

    @Override
    protected void onResume() {
        super.onResume();
        startBackgroundAnimation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops further changes; a fade already running still runs to its end.
        animationHandler.removeCallbacks(animationRunnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
