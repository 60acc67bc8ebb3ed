/*
 * Turns a JoyplePushMessage into a posted system notification, whether it came from FCM or from a
 * local alarm broadcast. onReceive applies its filters in a fixed order: a missing bundle, then
 * foreground suppression, then the disable flag. It then either posts at once or first loads the
 * caption image through ImageLoader and posts from the load callback. sendNotification builds two
 * notifications that share one group key: the individual message and a group summary. The context
 * from the latest onReceive is kept in a field of this singleton, and sendNotification reads it,
 * including after an asynchronous image load.
 */
package com.galvano.platform.message.internal;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.internal.image.ImageLoader;
import com.galvano.platform.common.internal.image.ImageWorker;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.message.model.JoyplePushMessage;

public class JoypleNotificationHandler {
    private static final    String      TAG     = JoypleUtil.GetClassTagName(JoypleNotificationHandler.class);

    /**
     * With the holder idiom, the single instance is created on the first GetInstance call, and the
     * JVM's class initialization rules make that creation thread-safe.
     */
    private static final class  JoypleNotificationHandlerHolder  {
        static final JoypleNotificationHandler INSTANCE = new JoypleNotificationHandler();
    }

    public static JoypleNotificationHandler GetInstance() {
        return JoypleNotificationHandlerHolder.INSTANCE;
    }

    /**
     * This field is overwritten on every onReceive, so a deferred image callback uses whichever
     * context was stored most recently.
     */
    Context mContext = null;

    public void onReceive(@NonNull final Context context, @NonNull final JoyplePushMessage joyplePushMessage) {
        mContext = context;

        if (!joyplePushMessage.isAvailable()) {
            JoypleLogger.e(TAG + "Push Bundle is null");
            return;
        }

        // A display type of "2", as a string or an integer, marks a message that is shown only
        // while the game is not in the foreground. Any other value, or none at all, shows the
        // message either way.
        if(!joyplePushMessage.isShowForground()) {
            if(JoypleGameInfoManager.GetInstance().isForeground()) {
                JoypleLogger.d(TAG + "push Message is not show Forground");
                return;
            }
        }

        // The disable flag is checked after the foreground test. When it is set, nothing is
        // posted.
        if(joyplePushMessage.disableJoyplePush()) {
            return;
        }

        // A missing or empty "img" value posts right away with no picture. Otherwise posting waits
        // for the loader, and only the completion callback is handled here.
        if( TextUtils.isEmpty(joyplePushMessage.getCaptionUrl()) ) {
            this.sendNotification(joyplePushMessage, null);
        } else {
            ImageLoader.getInstance(mContext).loadBitmap(joyplePushMessage.getCaptionUrl(), new ImageWorker.ImageLoadingListener() {
                @Override
                public void onLoadingComplete(Bitmap loadedImage) {
                    JoypleLogger.d(TAG + "%s", "Completed load image");
                    // If the loader hands back null, sendNotification takes its text-style branch,
                    // because the picture style needs a non-null bitmap.
                    sendNotification(joyplePushMessage, loadedImage);
                }
            });
        }
    }


    /**
     * Both builders receive the same style, icon, launch intent, title and content. The summary
     * differs in four ways: it is flagged as the group summary, it gets low priority or a
     * low-importance channel, it is posted with the fixed id 0, and it is posted only on API 24
     * and above.
     */
    private void sendNotification(@NonNull JoyplePushMessage joyplePushMessage, @Nullable Bitmap bitmap) {
        NotificationCompat.Builder builder =    new NotificationCompat.Builder(mContext);
        NotificationCompat.Builder summary =    new NotificationCompat.Builder(mContext);

        // With a picture, the title and content become the expanded title and summary text, and no
        // large icon is set. Without one, the app's large icon and a big-text style are used
        // instead.
        if( bitmap != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
            NotificationCompat.BigPictureStyle bigPictureStyleNotification = new NotificationCompat.BigPictureStyle();
            bigPictureStyleNotification.setBigContentTitle(joyplePushMessage.getTitle());
            bigPictureStyleNotification.setSummaryText(joyplePushMessage.getContent());

            bigPictureStyleNotification.bigPicture(bitmap);
            builder.setStyle(bigPictureStyleNotification);
            summary.setStyle(bigPictureStyleNotification);
        } else {

            boolean isBitmapResource = false;
            Bitmap largeIconBitmap = null;

            // Adaptive icons cannot be decoded directly, so draw their layers into a bitmap
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Drawable drawable = mContext.getDrawable(joyplePushMessage.getLargeIconResId());
                if(drawable instanceof AdaptiveIconDrawable) {
                    Drawable backgroundDr = ((AdaptiveIconDrawable) drawable).getBackground();
                    Drawable foregroundDr = ((AdaptiveIconDrawable) drawable).getForeground();

                    Drawable[] layers = new Drawable[2];
                    layers[0] = backgroundDr;
                    layers[1] = foregroundDr;

                    LayerDrawable layerDrawable = new LayerDrawable(layers);
                    // The bitmap takes the intrinsic size of the combined drawable, and both
                    // layers are then drawn across that whole canvas.
                    largeIconBitmap = Bitmap.createBitmap(layerDrawable.getIntrinsicWidth(),
                            layerDrawable.getIntrinsicHeight(),
                            Bitmap.Config.ARGB_8888);

                    Canvas canvas = new Canvas(largeIconBitmap);
                    layerDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    layerDrawable.draw(canvas);

                    isBitmapResource = true;
                }

            }

            // Below API 26, and for resources that are not adaptive icons, the resource is decoded
            // directly.
            if (!isBitmapResource) {
                largeIconBitmap = BitmapFactory.decodeResource(mContext.getResources(), joyplePushMessage.getLargeIconResId());
            }

            NotificationCompat.BigTextStyle textStyleNotification = new NotificationCompat.BigTextStyle();
            textStyleNotification.setBigContentTitle(joyplePushMessage.getTitle());
            textStyleNotification.bigText(joyplePushMessage.getContent());
            builder.setStyle(textStyleNotification);
            builder.setLargeIcon(largeIconBitmap);

            summary.setStyle(textStyleNotification);
            summary.setLargeIcon(largeIconBitmap);
        }

        builder.setWhen(System.currentTimeMillis());
        builder.setSmallIcon(joyplePushMessage.getSmallIconResId());
        builder.setAutoCancel(true);
        builder.setContentIntent(joyplePushMessage.getAppPendingIntent());
        builder.setTicker(joyplePushMessage.getTitle());
        builder.setContentTitle(joyplePushMessage.getTitle());
        builder.setContentText(joyplePushMessage.getContent());
        // The shared group key lets the system bundle these notifications under the summary posted
        // below.
        builder.setGroup("GalvanoGameGroup");

        summary.setWhen(System.currentTimeMillis());
        summary.setSmallIcon(joyplePushMessage.getSmallIconResId());
        summary.setAutoCancel(true);
        summary.setContentIntent(joyplePushMessage.getAppPendingIntent());
        summary.setTicker(joyplePushMessage.getTitle());
        summary.setContentTitle(joyplePushMessage.getTitle());
        summary.setContentText(joyplePushMessage.getContent());
        summary.setGroup("GalvanoGameGroup");
        summary.setGroupSummary(true);

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The individual notification goes on a high-importance channel and the summary on a
        // low-importance one, so the summary does not alert on its own. Below API 26 the same
        // split is expressed through priorities.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "GalvanoGameChannel";
            NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
            builder.setChannelId(channel.getId());

            channelId = "GalvanoGameGroupChannel";
            NotificationChannel groupChannel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(groupChannel);
            summary.setChannelId(groupChannel.getId());
        } else {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            summary.setPriority(NotificationCompat.PRIORITY_LOW);
        }

        // The id is derived from the current time, so each post normally adds a new notification
        // rather than replacing an earlier one. The summary always uses id 0 and replaces itself
        // each time.
        notificationManager.notify(joyplePushMessage.getNotificationId(), builder.build());
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notificationManager.notify(0, summary.build());
        }
    }
}
