/*
 * Keeps a device record (user id, FCM registration token, referrer, first-run flag) in default
 * shared preferences and posts it to a server. onCreate loads the saved values, reads the
 * installed versionCode and asks Firebase for the current token. The token then flows through
 * setToken, which persists it via setInfo and posts it via sendInfo only when asked to and once
 * the first-run flag is "N". The server reply carries a uid, which the callback stores and writes
 * back. The static instance is set in onCreate, so getApp returns null before that runs.
 */
package kr.co.valritra.mooan.comm;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class App  extends Application {
    public static App getApp() {
        return instance;
    }
    private static App instance;
    private String token;
    private int uid = 0;
    private int app_ver;
    private String is_first;
    private String refer;
    private String push = "Y";
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Every preference is stored as a string, so uid is parsed back; a fresh install gets the
        // default "0", which is what the first sendInfo reports.
        uid = Integer.parseInt(getPreference("uid", "0"));
        token = getPreference("token", "");
        refer = getPreference("refer", "");
        // Defaults to "Y" until setIsFirst runs; setToken only posts to the server once this reads
        // "N".
        is_first = getPreference("is_first", "Y");

        try {
            // Sent to the server as app_ver; any lookup failure reports 0.
            app_ver =  getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e){
            app_ver = 0;
        }

        // The fetch is asynchronous, so until the listener fires the token field holds the value
        // loaded from preferences.
        firebaseToken();
        Log.d("Moo", "app oncreate");
    }

    public void firebaseToken() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w("Moo", "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();
                        // Passing false only persists the startup token; the refresh path in
                        // MessagingService passes true so a new token is posted.
                        setToken(token, false);
                    }
                });
    }
    public void setToken(String token, boolean send){
        Log.d("Moo", "setToken start");
        // A null or empty token keeps the previous one, but setInfo below still rewrites both
        // preferences.
        if(token != null && !token.equals("")){
            this.token = token;
        }
        setInfo();
        if(send && is_first.equals("N")){
            sendInfo();
        }
        Log.d("Moo", "setToken end");
    }

    public String getToken(){
        return token;
    }
    public int getUid() { return  uid; }
    public void setInfo(){
        setPreference("uid", String.valueOf(uid));
        setPreference("token",token);
    }

    public void sendInfo(){
        // Without a token nothing is sent, so an empty saved token combined with a failed Firebase
        // fetch means no request at all.
        if(token != null && !token.equals("")) {
            OkHttpClient client = new OkHttpClient();
            FormBody body = new FormBody.Builder()
                    .add("uid", String.valueOf(uid))
                    .add("token", token)
                    .add("os_ver", String.valueOf(Build.VERSION.SDK_INT))
                    .add("app_ver", String.valueOf(app_ver))
                    .add("refer", refer)
                    .add("push", push)
                    .build();
            // The base comes from the "site" preference, falling back to a fixed address, and the
            // path is appended directly, so a stored base must end with a slash.
            Request request = new Request.Builder()
                    .url(getPreference("site", "https://m.comicsite.example/") + "app/config.mg")
                    .post(body)
                    .build();
            // enqueue runs the call on OkHttp's background thread and hands the reply to
            // cbAfterRegister; a new client is built for each call.
            client.newCall(request).enqueue(cbAfterRegister);
        }
    }
    public void setIsFirst(){
        is_first = "N";
        setPreference("is_first", "N");
    }
    public String getIsFirst(){
        // Reads preferences rather than the field; both stay equal because setIsFirst updates them
        // together.
        return getPreference("is_first", "Y");
    }

    private Callback cbAfterRegister = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            Log.d("Moo","onFailuer");
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            Log.d("Moo","onResponse");
            try {
                // The body must be JSON with an integer "uid"; any read or parse error is caught
                // and leaves uid as it was. On success uid is written from the background thread
                // and saved via setInfo.
                String res = response.body().string();
                Log.d("Moo", "res : " + res);
                JSONObject json = new JSONObject(res);
                uid = json.getInt("uid");
                setInfo();
            } catch (Exception e) {
                Log.d("Moo", "json parsing error!");
                e.printStackTrace();
            }
        }
    };
    /**
     * Not persisted: each process start resets it to "Y", and the value only reaches the server on
     * the next sendInfo.
     */
    public void setPush(String yn){
        this.push = yn;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public String getPreference(String key, String defaultValue){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        return sp.getString(key, defaultValue);
    }
    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so a
     * following getPreference already sees the value.
     */
    public void setPreference(String key, String value){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.apply();
    }
}
