/*
 * Runs the app's whole start as one Robolectric test with native graphics. Each run launches the
 * splash with a main intent and then follows every activity it starts until one starts none. It
 * then prints the final screen's visible view tree and saves a PNG of it. System properties set
 * the number of runs and the widget extras. Each run builds its activities anew.
 */
package fr.bramero.rera.start;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import fr.bramero.rera.RERTestBase;
import fr.bramero.rera.main.RERMainAcitivity;
import fr.bramero.rera.splash.RERSplashActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on its host: the launcher starts RERSplashActivity, each activity it opens is
 * started in turn, and the screen then shown is printed and saved as target/screen-N.png.
 * Not one of the tests: run it as the README says (-Dstart.runs=N starts the app N times;
 * -Dstart.favourite=ID or -Dstart.search=true open it as the widget does).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends RERTestBase {

    @Test
    public void start() throws Exception {
        // Integer.getInteger gives 1 when the property is missing or not a number.
        int runs = Integer.getInteger("start.runs", 1);
        for (int run = 1; run <= runs; run++) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            if (System.getProperty("start.favourite") != null)
                intent.putExtra("MAIN_CLICK_FAVOURITE_ID", System.getProperty("start.favourite"));
            // Boolean.getBoolean is true only when the property is "true", in any case.
            if (Boolean.getBoolean("start.search"))
                intent.putExtra("SHOW_SEARCH", true);
            Activity activity = Robolectric.buildActivity(RERSplashActivity.class, intent).setup().get();
            // A final copy for the lambda, because activity is reassigned in the loop below.
            final Activity splash = activity;
            waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
            // Each activity started is started in turn, as the host does, until none starts another.
            Intent next;
            // getNextStartedActivity removes the intent it returns, so the loop ends once the
            // newest activity has started nothing.
            while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
                // asSubclass throws ClassCastException if the started component is not an
                // Activity.
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                if (activity instanceof RERMainAcitivity) mapLoaded(activity);
                settle();
            }
            System.out.println("=== start " + run + ": " + activity.getClass().getName());
            print(activity.getWindow().getDecorView(), "");
            screenshot(activity, "target/screen-" + run + ".png");
        }
    }

    /** Lets the screen's requests and timers run for a few seconds. */
    private static void settle() throws Exception {
        // 150 steps of 20 ms advance the looper clock by three seconds. The real sleep alongside
        // it lets background threads, such as network requests, make progress while posted timers
        // fire.
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    private static void print(View view, String indent) {
        // Hidden and gone views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) return;
        // A TextView with text prints that text, for example "OK" for a button. Any other view
        // that is not a ViewGroup, including an empty TextView, prints its class name in brackets.
        // A ViewGroup prints nothing for itself and lists its children two spaces deeper.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + ((TextView) view).getText());
        else if (!(view instanceof ViewGroup))
            System.out.println(indent + "[" + view.getClass().getSimpleName() + "]");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }

    private static void screenshot(Activity activity, String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Clamped to 1 because createBitmap throws on a zero width or height, which happens when
        // the decor view has not been laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; FileOutputStream throws if the target
        // folder does not exist.
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }
}
