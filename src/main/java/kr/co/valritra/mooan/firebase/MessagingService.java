/*
 * Turns each incoming data message into a system notification and forwards refreshed tokens to
 * App. onMessageReceived copies title, ticker, url and sub_img from the payload into fields,
 * substituting a default site address for a missing url. showMessage then builds a notification
 * whose tap opens MainActivity with that url as an extra. When sub_img is set, the image is
 * downloaded synchronously and shown as a big picture and large icon. The only notify call uses id
 * 0 and request code 0, so a new message replaces the previous notification.
 */
package kr.co.valritra.mooan.firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import kr.co.valritra.mooan.R;
import kr.co.valritra.mooan.activity.MainActivity;
import kr.co.valritra.mooan.comm.App;

public class MessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(TAG, "firebase 새로운 토큰");
        Moo = App.getApp();
        // Passing true posts the new token immediately, provided App's first-run flag is already
        // "N".
        Moo.setToken(token, true);

    }
    final String TAG = "Moo";
    final String CHANNEL_ID = "Valritra_noti";
    private String title = "", ticker = "", url = "", sub_img = "";
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "메세지 도착");
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }
        // A missing key yields null; title and ticker are passed on as is, so the notification
        // text may be empty.
        title = remoteMessage.getData().get("title");
        ticker = remoteMessage.getData().get("ticker");
        url = remoteMessage.getData().get("url");
        sub_img = remoteMessage.getData().get("sub_img");
        if(url == null || url.equals("")){
            url = "https://m.comicsite.example/";
        }
        showMessage();
    }

    private void showMessage() {
        final Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("url", url);
        Log.d(TAG,"title : "+title);
        Log.d(TAG,"url : "+url);
        Log.d(TAG,"sub_img : "+sub_img);

        PendingIntent mPendingIntent;
        // From Android 12 a PendingIntent must declare its mutability; FLAG_UPDATE_CURRENT swaps
        // the extras of the existing request-code-0 intent, so the tap always carries the newest
        // url.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mPendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            mPendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder;
        // Channels are required from Android 8; the channel is created only on the first message
        // and reused after that.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "valritra notification channel", NotificationManager.IMPORTANCE_DEFAULT);
            if (mNotificationManager.getNotificationChannel(CHANNEL_ID) == null){
                mNotificationManager.createNotificationChannel(notificationChannel);
            }
            mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
        } else{
            mBuilder = new NotificationCompat.Builder(this);
        }
        mBuilder.setColor(0xffab0000);
        mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        mBuilder.setTicker(title);
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(ticker);
        // On channel-based versions, sound and importance come from the channel, so these defaults
        // and the priority take effect only on older versions.
        mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        mBuilder.setContentIntent(mPendingIntent);
        mBuilder.setAutoCancel(true);
        mBuilder.setPriority(Notification.PRIORITY_MAX);

        if(sub_img != null && !sub_img.trim().equals("")){
            HttpURLConnection con = null;
            try {
                // The download blocks this worker thread; any exception skips the picture style,
                // and the text-only notification is still posted below.
                con = (HttpURLConnection) new URL(sub_img).openConnection();
                con.setDoInput(true);
                con.connect();
                InputStream is = con.getInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(is);

                NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle(mBuilder);
                style.setBigContentTitle(title);
                style.setSummaryText(ticker);
                style.bigPicture(bitmap);
                mBuilder.setStyle(style);
                mBuilder.setLargeIcon(bitmap);
            } catch(Exception e){

            } finally {
                // Runs whether or not the download succeeded, releasing the connection before
                // notify.
                if (con != null) con.disconnect();
            }
        }
        mNotificationManager.notify(0, mBuilder.build());
        Log.d(TAG," 알림");
    }

    private App Moo;
    private int getNotificationIcon() {
        return R.drawable.icon;
    }
}
