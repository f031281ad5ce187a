/*
 * Text field that reports a back press while it has input focus. It checks key events before the
 * input method handles them and calls a listener set through setDismissListener.
 */
package com.quataza.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class KeyboardCaptureEditText extends EditText {
    EditTextKeyboardListener mKeyboardListener;

    public void setDismissListener(EditTextKeyboardListener listener) { mKeyboardListener = listener; }

    public KeyboardCaptureEditText(Context context) {
        super(context);
    }

    public KeyboardCaptureEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyboardCaptureEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {

        // Only the release of the back key counts, so one press gives one callback. The listener
        // must be set first because there is no null check. The event still goes to super, so
        // normal handling continues.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            mKeyboardListener.keyboardDismissed();
        }

        return super.onKeyPreIme(keyCode, event);
    }

    public interface EditTextKeyboardListener {
        void keyboardDismissed();
    }
}
