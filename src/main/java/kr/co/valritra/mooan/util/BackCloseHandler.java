/*
 * Makes Back exit only on a second press within 2000 ms: the first press records the time and
 * shows a guide toast, and a second press inside that window finishes the activity and cancels the
 * toast.
 */
package kr.co.valritra.mooan.util;

import android.app.Activity;
import android.widget.Toast;

import kr.co.valritra.mooan.R;

public class BackCloseHandler {
    private long backKeyPressedTime = 0;
    private Toast toast;
    private Activity activity;

    public BackCloseHandler(Activity context) {
        this.activity = context;
    }

    public void onBackPressed() {
        // The time starts at 0, so the first press always shows the guide.
        if (System.currentTimeMillis() > backKeyPressedTime + 2000) {
            backKeyPressedTime = System.currentTimeMillis();
            showGuide();
            return;
        }
        if (System.currentTimeMillis() <= backKeyPressedTime + 2000) {
            activity.finish();
            toast.cancel();
        }
    }
    public void showGuide() {
        toast = Toast.makeText(activity, R.string.msg_back_close, Toast.LENGTH_SHORT);
        toast.show();
    }
}
