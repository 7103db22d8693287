/*
 * Screen shown during night mode. On each resume it asks NightHelper whether night mode still
 * applies, and if not, it opens the main activity and closes itself.
 */
package fr.bramero.rera.night;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import fr.bramero.rera.R;
import fr.bramero.rera.helper.TrackerHelper;
import fr.bramero.rera.main.RERMainAcitivity;

public class RERNightActivity extends FragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.night_activity);
    }


    @Override
    protected void onResume() {
        super.onResume();

        // false means an existing cache file is used before the network; with data already loaded,
        // the callback runs before onResume returns.
        NightHelper.getInstance(this, new NightHelper.Listener() {
            @Override
            public void onSuccess(NightHelper helper) {
                boolean isNightMode = helper.isNightModeIncludingOverrides();
                changeToDayMode(isNightMode);
            }

            @Override
            public void onFailure(NightHelper helper) {
                // Without loaded ranges, only the fixed time window decides.
                changeToDayMode(NightHelper.isStandardNightMode());
            }
        }, false);
    }

    /**
     * Navigates only when the flag is false; a true flag leaves this screen in place.
     */
    protected void changeToDayMode(boolean isNightMode) {
        if(!isNightMode) {
            startActivity(new Intent(this, RERMainAcitivity.class));
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Skips the page view when the activity is already finishing.
        if(!this.isFinishing()) {
            TrackerHelper.trackPage(this, "nuit");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
