package com.quarinia.reign;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarinia.reign.stubs.CloudServer;
import com.quarinia.reign.stubs.StandInBand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (not a test): does the host's part and starts the app from its launcher, as Android
 * would. Run it with the README's start command; it prints the screen's texts and writes
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        CloudServer cloud = new CloudServer();
        System.setProperty("reign.endpoint", cloud.start());
        // The band, in range and not yet paired, holding two eras of walking and running
        StandInBand.install(RuntimeEnvironment.getApplication())
                .addEra(0, 120, 30, 0, 0, 0x13, 0x25, 0x25, 0x70)
                .addEra(0, 80, 0, 0, 0, 0x13, 0x13, 0x12);
        Activity activity = launch();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        printTexts(activity.getWindow().getDecorView());
        View root = activity.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/start.png");
    }

    /** Starts the MAIN/LAUNCHER activity, then follows each activity it starts until none does. */
    public static Activity launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        Activity activity = start(Class.forName(launcher.activityInfo.name), intent);
        return follow(activity);
    }

    /** Lets the app's background work and main looper run, then goes to the activity it started, if any. */
    public static Activity follow(Activity activity) throws Exception {
        for (int i = 0; i < 20; i++) {
            Intent next = null;
            for (int wait = 0; wait < 60 && next == null; wait++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                next = shadowOf(activity).getNextStartedActivity();
            }
            if (next == null || next.getComponent() == null) {
                return activity;
            }
            activity = start(Class.forName(next.getComponent().getClassName()), next);
        }
        return activity;
    }

    @SuppressWarnings("unchecked")
    public static Activity start(Class<?> activityClass, Intent intent) {
        return Robolectric.buildActivity((Class<Activity>) activityClass, intent).setup().get();
    }

    static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
