/*
 * Saves the install-referrer broadcast's "referrer" extra under the "refer" key, which App reads
 * at startup and reports in sendInfo. A missing extra passes null, which removes the key, so App
 * falls back to an empty string.
 */
package kr.co.valritra.mooan.comm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class InstallReferrerReceiver extends BroadcastReceiver {
    String refer;
    Context context;
    Intent intent;
    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
        refer = intent.getStringExtra("referrer");

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("refer", refer);
        editor.apply();

    }
}
