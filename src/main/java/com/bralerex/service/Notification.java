/*
 * Builds and posts the app's system notifications with NotificationCompat, each with the same
 * icon, message_receiver sound, green light and auto-cancel. showAppNotification covers comment
 * and reply notices that open a post's comment list. showNotification shows or cancels a single
 * inbox-style summary of unread messages built from the database. showNotificationPublicChat posts
 * a single public chat notice, and clearNotificationPublicChat removes it. The two fixed ids keep
 * the summary and the public chat notice each in one slot, replaced on every post.
 */
package com.bralerex.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.bralerex.activity.PokemonListCommentActivity;
import com.bralerex.activity.PublicChatActivity;
import com.bralerex.common.Common;
import com.bralerex.common.Constant;
import com.bralerex.go.chat.R;
import com.bralerex.manager.ContactManager;
import com.bralerex.model.AppNotification;
import com.bralerex.model.Contact;
import com.bralerex.model.NotificationInfo;

public class Notification {

    /**
     * Fixed id of the unread summary. It is also the request code of the summary's PendingIntents,
     * so each post replaces the previous notification and its intent extras.
     */
    public static int notificationIdDef = 12345653;
    /**
     * Fixed id shared by every public chat notice, so a new notice replaces the last one and
     * clearNotificationPublicChat can cancel it.
     */
    public static int notificationPublicChatIdDef = 22345654;


    public static void showAppNotification(AppNotification appNotification) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(Common.context);
        builder.setSmallIcon(R.drawable.notify_icon);
        builder.setLargeIcon(BitmapFactory.decodeResource(Common.context.getResources(), R.drawable.notify_icon));

        Intent intent = null;

        // The id decides which notification gets replaced. Comments use the post id, so several
        // comments on one post share a slot, while replies use the comment id, so each reply gets
        // its own.
        long notificationId = 0;

        if (appNotification.getType() == Constant.notification_comment) {
            // The sender's name is read directly, so ContactManager must already hold the sender.
            Contact from = ContactManager.getInstance().getContact(appNotification.getFrom());
            builder.setContentTitle(Common.context.getString(R.string.comment_to_post, from.getName()));
            builder.setContentText(appNotification.getText());

            intent = new Intent(Common.context, PokemonListCommentActivity.class);
            intent.putExtra("postId", appNotification.getPostId());

            notificationId = appNotification.getPostId();
        } else if (appNotification.getType() == Constant.notification_reply) {
            Contact from = ContactManager.getInstance().getContact(appNotification.getFrom());
            builder.setContentTitle(Common.context.getString(R.string.reply_to_comment, from.getName()));
            builder.setContentText(appNotification.getText());

            // A reply is read in its post's comment list too.
            intent = new Intent(Common.context, PokemonListCommentActivity.class);
            intent.putExtra("postId", appNotification.getPostId());

            notificationId = appNotification.getCommentId();
        }

        NotificationManager mNotificationManager =
                (NotificationManager) Common.context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The cast keeps only the low 32 bits of the long id. Using that value as the request code
        // with FLAG_UPDATE_CURRENT keeps one PendingIntent per post or comment and refreshes its
        // extras when the notice is posted again.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(Common.context, (int) notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);

        // Sound
        Uri soundUri = Uri.parse("android.resource://" + Common.context.getPackageName() + "/raw/message_receiver");
        builder.setSound(soundUri);

        // Led
        builder.setLights(Color.GREEN, 300, 3000);

        android.app.Notification notification = builder.build();
        // FLAG_AUTO_CANCEL removes the notification when it is tapped.
        notification.flags |= android.app.Notification.FLAG_AUTO_CANCEL;

        mNotificationManager.notify((int) notificationId, notification);

    }


    public static void showNotification() {

        // genNotificationInfo supplies the unread count, title, summary text, content lines and
        // the intent to open.
        NotificationInfo info = Common.db.genNotificationInfo();

        // With nothing unread the summary is withdrawn instead of shown, so calling this after
        // messages are read clears it.
        if (info.unread == 0) {
            NotificationManager mNotificationManager =
                    (NotificationManager) Common.context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(notificationIdDef);
        } else {

            // Set here and reset to false by NotificationCancelReceiver when the summary's delete
            // intent fires.
            Common.isNotificationVisiable = true;

            // Lets the opened screen know it was launched from the notification.
            info.intent.putExtra("clickFromNotification", true);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(Common.context);
            builder.setSmallIcon(R.drawable.notify_icon);
            builder.setLargeIcon(BitmapFactory.decodeResource(Common.context.getResources(), R.drawable.notify_icon));

            // The unread count is shown as the notification's number.
            builder.setNumber(info.unread);

            NotificationCompat.InboxStyle inboxStyle =
                    new NotificationCompat.InboxStyle();

            inboxStyle.setBigContentTitle(info.title);
            inboxStyle.setSummaryText(info.sum);

            for (int i = 0; i < info.contents.size(); i++) {
                inboxStyle.addLine(info.contents.get(i));
            }

            builder.setStyle(inboxStyle);

            NotificationManager mNotificationManager =
                    (NotificationManager) Common.context.getSystemService(Context.NOTIFICATION_SERVICE);

            PendingIntent resultPendingIntent = PendingIntent.getActivity(Common.context, notificationIdDef, info.intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(resultPendingIntent);

            Intent intentCancel = new Intent(Common.context, NotificationCancelReceiver.class);
            intentCancel.setAction("notification_cancel_receiver");
            // The delete intent fires when the user dismisses the notice. FLAG_CANCEL_CURRENT
            // replaces any earlier broadcast PendingIntent that has this request code.
            PendingIntent deleteIntent = PendingIntent.getBroadcast(Common.context, notificationIdDef, intentCancel, PendingIntent.FLAG_CANCEL_CURRENT);

            builder.setDeleteIntent(deleteIntent);

            // Sound
            Uri soundUri = Uri.parse("android.resource://" + Common.context.getPackageName() + "/raw/message_receiver");
            builder.setSound(soundUri);

            // Led
            builder.setLights(Color.GREEN, 300, 3000);

            android.app.Notification notification = builder.build();
            notification.flags |= android.app.Notification.FLAG_AUTO_CANCEL;

            mNotificationManager.notify(notificationIdDef, notification);


        }

    }


    public static void showNotificationPublicChat(long publicChatId) {

        NotificationInfo info = new NotificationInfo();

        info.intent = new Intent(Common.context, PublicChatActivity.class);
        info.intent.putExtra("publicChatId", publicChatId);
        // publicChatId is used directly as an index into Constant.teamNames, so it must lie within
        // that array's bounds.
        info.title = Constant.teamNames[(int) publicChatId];
        info.sum = Common.context.getString(R.string.new_message_from, info.title);

        info.intent.putExtra("clickFromNotification", true);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(Common.context);
        builder.setSmallIcon(R.drawable.notify_icon);
        builder.setLargeIcon(BitmapFactory.decodeResource(Common.context.getResources(), R.drawable.notify_icon));

        NotificationCompat.InboxStyle inboxStyle =
                new NotificationCompat.InboxStyle();

        inboxStyle.setBigContentTitle(info.title);
        inboxStyle.setSummaryText(info.sum);

        // No lines are added, so the expanded view shows only the team name and the summary text.
        builder.setStyle(inboxStyle);

        NotificationManager mNotificationManager =
                (NotificationManager) Common.context.getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(Common.context, notificationPublicChatIdDef, info.intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);

        // Sound
        Uri soundUri = Uri.parse("android.resource://" + Common.context.getPackageName() + "/raw/message_receiver");
        builder.setSound(soundUri);

        // Led
        builder.setLights(Color.GREEN, 300, 3000);

        android.app.Notification notification = builder.build();
        notification.flags |= android.app.Notification.FLAG_AUTO_CANCEL;

        mNotificationManager.notify(notificationPublicChatIdDef, notification);


    }


    public static void clearNotificationPublicChat() {
        NotificationManager mNotificationManager =
                (NotificationManager) Common.context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(notificationPublicChatIdDef);

    }

}
