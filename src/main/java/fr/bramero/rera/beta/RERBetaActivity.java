/*
 * Shows a layout without a title bar and counts the display once per fresh creation. On Continue
 * it asks NightHelper which screen to start, starts that screen and finishes itself.
 */
package fr.bramero.rera.beta;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import fr.bramero.rera.R;
import fr.bramero.rera.data.DataController;
import fr.bramero.rera.main.RERMainAcitivity;
import fr.bramero.rera.night.NightHelper;
import fr.bramero.rera.night.RERNightActivity;

/**
 * Beta notice shown by the splash on the first starts; each display is counted. Continue opens
 * the night or main screen as the splash would have, with the splash's extras.
 */
public class RERBetaActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.beta_activity);

        // Counted only on a fresh start, so a rotation or a restore does not count the display
        // twice.
        if (savedInstanceState == null) {
            DataController.getSharedInstance(this).addShowBetaActivity(this);
        }

        findViewById(R.id.beta_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled so that later taps cannot start the app again while NightHelper is
                // answering.
                v.setEnabled(false);
                NightHelper.getInstance(RERBetaActivity.this, new NightHelper.Listener() {
                    @Override
                    public void onFailure(NightHelper helper) {
                        // When NightHelper fails, the choice falls back to
                        // NightHelper.isStandardNightMode.
                        startApp(NightHelper.isStandardNightMode());
                    }

                    @Override
                    public void onSuccess(NightHelper helper) {
                        startApp(helper.isNightModeIncludingOverrides());
                    }
                }, true);
            }
        });
    }

    private void startApp(boolean isNightMode) {
        // putExtras copies the splash intent's extras into the next screen's intent, and finish
        // removes this notice from the back stack.
        startActivity(new Intent(this, isNightMode ? RERNightActivity.class : RERMainAcitivity.class).putExtras(getIntent()));
        finish();
    }
}
