/*
 * An EditText for one digit, drawn square. Its text watcher, key handler and wrapped input
 * connection report entries, deletions and keyboard dismissal to a single listener.
 * setTextProgramatically raises a flag so its own changes go unreported. Without a listener,
 * typing leaves the tag alone and delete behaves as a normal key.
 */
package fr.bramero.rera.cleanliness;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

/**
 * Square box for one digit of the train number. The tag holds the committed digit: typing sets
 * it, the delete key empties it. The listener is told of both and of the keyboard being closed
 * with back, but not of {@link #setTextProgramatically(String)}.
 */
public class SquareEditText extends EditText {

    public interface SquareEditTextInterface {
        void onKeyboardDismissed();
        void onEnteredValue();
        void onDeletedValue();
    }

    private SquareEditTextInterface mListener;
    /**
     * True only while setTextProgramatically runs, so the watcher can tell those changes from
     * typing.
     */
    private boolean mSettingText;

    public SquareEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text, such as a delete leaves, is not an entry; with no listener set, the
                // tag is not updated either.
                if (!mSettingText && s.length() > 0 && mListener != null) {
                    setTag(s.toString());
                    mListener.onEnteredValue();
                }
            }
        });
    }

    public void setListener(SquareEditTextInterface listener) {
        mListener = listener;
    }

    public void setTextProgramatically(String text) {
        mSettingText = true;
        setText(text);
        mSettingText = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is measured with the width spec, so the box is as tall as it is wide.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The key is consumed here: the tag and the text are cleared without a watcher report,
        // then the listener is told. Without a listener, the key goes to EditText.
        if (keyCode == KeyEvent.KEYCODE_DEL && mListener != null) {
            setTag("");
            setTextProgramatically("");
            mListener.onDeletedValue();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Back is caught on release, before the keyboard handles it, so the listener learns the
        // keyboard is closing; the event still goes on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && mListener != null) {
            mListener.onKeyboardDismissed();
        }
        return super.onKeyPreIme(keyCode, event);
    }

    /**
     * Soft keyboards delete in an empty box without a key event; this sends one.
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        if (connection == null) {
            return null;
        }
        return new InputConnectionWrapper(connection, true) {
            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                // A backward delete of one character becomes a DEL key down and up, which reaches
                // onKeyDown, so deleteSurroundingText(1, 0) in an empty box still fires
                // onDeletedValue. Any other range goes to the wrapped connection.
                if (beforeLength == 1 && afterLength == 0) {
                    return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                            && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
                }
                return super.deleteSurroundingText(beforeLength, afterLength);
            }
        };
    }
}
