/*
 * Builds a plain Dialog with the app's dialog theme from the train_number_dialog layout, whose
 * close button dismisses the fragment.
 */
package fr.bramero.rera.cleanliness;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import fr.bramero.rera.R;

/**
 * Help popup telling where the train number is written.
 */
public class TrainNumberDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.RER_Styled_DialogTheme);
        dialog.setContentView(R.layout.train_number_dialog);
        dialog.findViewById(R.id.train_number_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing through the DialogFragment, not the Dialog, also removes the fragment
                // from its manager.
                dismiss();
            }
        });
        return dialog;
    }
}
