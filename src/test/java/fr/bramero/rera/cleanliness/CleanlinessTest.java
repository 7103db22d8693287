/*
 * Drives the cleanliness report from the main screen. It opens the MyRER page and the form, and
 * types the train number through the boxes' input connections. It answers the camera chooser with
 * a PNG written to the cache, picks a nature, sends, and checks the resulting mailto intent. Stub
 * activities are registered so that the chooser and mail intents resolve.
 */
package fr.bramero.rera.cleanliness;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import fr.bramero.rera.R;
import fr.bramero.rera.RERTestBase;
import fr.bramero.rera.data.Constants;
import fr.bramero.rera.main.RERMainAcitivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Applies the shadow below to every test in this class.
 */
@Config(shadows = CleanlinessTest.FileImageDecoder.class)
public class CleanlinessTest extends RERTestBase {

    /** Robolectric's ImageDecoder lacks SDK 35's file-descriptor entry that ImageView.setImageURI takes. */
    @Implements(ImageDecoder.class)
    public static class FileImageDecoder extends ShadowImageDecoder {
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source source) {
            // The file descriptor is routed through Robolectric's input-stream entry, so
            // setImageURI with a file URI can decode the image.
            return ImageDecoder_nCreateInputStream(new FileInputStream(fd), null, source);
        }
    }

    private RERMainAcitivity main;

    /** What the keyboard does in the focused box: a digit, or "" for the delete key. */
    private void type(String digit) {
        // The connection comes from the focused view, so the digit lands wherever the form's focus
        // logic has placed it.
        InputConnection input = main.getWindow().getDecorView().findFocus().onCreateInputConnection(new EditorInfo());
        // commitText types the digit, and deleteSurroundingText(1, 0) is what SquareEditText turns
        // into a DEL key press.
        if (digit.isEmpty()) input.deleteSurroundingText(1, 0);
        else input.commitText(digit, 1);
        // Idles so that any main-thread work the input queued runs before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void installApp(String name, IntentFilter filter) throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The package is "host." plus the name, for example host.mail with the activity
        // host.mail.Main.
        ComponentName app = new ComponentName("host." + name, "host." + name + ".Main");
        pm.addActivityIfNotPresent(app);
        // An implicit startActivity only matches filters that include CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(app, filter);
    }

    @Test
    public void digitsPhotoAndNatureGiveReportMail() throws Exception {
        // windowFocusChanged(true) gives the window focus, as a shown activity would have.
        main = Robolectric.buildActivity(RERMainAcitivity.class).setup().windowFocusChanged(true).get();
        main.openPage(Constants.PAGE_ID.MyRER);
        // Waits, running the looper, until the container is shown.
        waitFor(() -> main.findViewById(R.id.clean_container).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.clean_container).performClick();
        // The form is the fragment that the container's click added under the tag "cleanliness".
        View form = main.getSupportFragmentManager().findFragmentByTag("cleanliness").getView();
        SquareEditText[] boxes = {form.findViewById(R.id.cleanlinessNumber1), form.findViewById(R.id.cleanlinessNumber2),
                form.findViewById(R.id.cleanlinessNumber3), form.findViewById(R.id.cleanlinessNumber4)};

        // A touch on the third box still puts focus on the first, so typing begins at box 0.
        boxes[2].dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(boxes[0].hasFocus());
        type("1");
        type("2");
        type("3");
        // The three digits fill boxes 0 to 2 and move focus to box 3.
        assertTrue(boxes[3].hasFocus());
        // A delete in the empty fourth box moves focus back to the third box.
        type("");
        assertTrue(boxes[2].hasFocus());
        type("4");
        type("5");
        // 4 and 5 then fill the third and fourth boxes, replacing 3, which gives 1, 2, 4, 5.
        assertEquals("1245", "" + boxes[0].getText() + boxes[1].getText() + boxes[2].getText() + boxes[3].getText());

        // The camera permission is granted and a chooser handler installed, so the photo button
        // starts its chooser for a result.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        installApp("chooser", new IntentFilter(Intent.ACTION_CHOOSER));
        form.findViewById(R.id.takePhotoBtn).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        File photo = new File(main.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The pending chooser request is answered with the file URI of a 400 by 300 PNG, as a
        // camera app returning a picture would.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        // Picks the natureDechets option before sending.
        form.findViewById(R.id.natureDechets).performClick();
        IntentFilter mail = new IntentFilter(Intent.ACTION_SENDTO);
        mail.addDataScheme("mailto");
        // A mailto SENDTO handler must exist for the send intent to resolve.
        installApp("mail", mail);
        form.findViewById(R.id.cleanlinessSend).performClick();
        // Activities started earlier are skipped until the SENDTO intent is found.
        Intent sent;
        // At night the main screen has also opened the night screen.
        do sent = shadowOf(main).getNextStartedActivity(); while (!Intent.ACTION_SENDTO.equals(sent.getAction()));
        // The address travels in EXTRA_EMAIL rather than in the URI, the subject carries the train
        // number, and the photo goes as EXTRA_STREAM.
        assertEquals("mailto:", sent.getDataString());
        assertEquals(main.getString(R.string.clean_email_address), sent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(sent.getStringExtra(Intent.EXTRA_SUBJECT).contains("1245"));
        assertNotNull(sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
