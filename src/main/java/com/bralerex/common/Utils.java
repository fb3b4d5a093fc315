package com.bralerex.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.Toast;

import com.bralerex.activity.FriendInfoActivity;
import com.bralerex.listener.DownloadFileListener;
import com.bralerex.manager.AppNotificationManager;
import com.bralerex.manager.CommentManager;
import com.bralerex.manager.ContactManager;
import com.bralerex.manager.DownFileManager;
import com.bralerex.manager.MessageManager;
import com.bralerex.manager.PostManager;
import com.bralerex.model.Comment;
import com.bralerex.model.Conversation;
import com.bralerex.model.Message;
import com.bralerex.model.Pokemon;
import com.bralerex.model.Post;
import com.bralerex.network.ConnectionManager;
import com.bralerex.network.PacketSenderThread;
import com.bralerex.service.ChatHeadService;
import com.bralerex.view.dialog.ViewLocationDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;

/**
 * Static helpers shared by the screens, adapters and workers.
 */
public class Utils {

    private static final String TAG = "GoChat";

    public static void log(String msg) {
        log(TAG, msg);
    }

    /**
     * A null message is logged as "null", since Log rejects null.
     */
    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static Point getDisplaySize(Context context) {
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
        return size;
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    public static void hideKeyboard(Fragment fragment) {
        hideKeyboard(fragment.getActivity());
    }

    public static boolean checkNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Slides a view in from the right edge of its parent.
     */
    public static Animation inFromRightAnimation() {
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        animation.setDuration(500);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }

    /**
     * Slides a view out past the left edge of its parent, where it stays.
     */
    public static Animation outToLeftAnimation() {
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        animation.setDuration(500);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setFillAfter(true);
        return animation;
    }

    /**
     * A folder under the app's external files dir, or its internal one when there is no external
     * storage. It is created if missing.
     */
    public static File getAppSubDirectory(Context context, String name) {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        File dir = new File(base, name);
        dir.mkdirs();
        return dir;
    }

    /**
     * Image loads go through Common.imageLoader, which takes URIs: a local path becomes file://
     * and an android_asset URL becomes assets://.
     */
    private static void displayImage(String url, ImageView imageView, int defaultId) {
        if (url != null && url.startsWith(Constant.asset_pokemon_url)) {
            url = "assets://" + url.substring(Constant.asset_pokemon_url.length());
        } else if (url != null && url.startsWith("/")) {
            url = "file://" + url;
        }
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(defaultId)
                .showImageForEmptyUri(defaultId)
                .showImageOnFail(defaultId)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        Common.imageLoader.displayImage(url, imageView, options);
    }

    /**
     * Both callers show the current user's avatar, so its default image is the user's one.
     */
    public static void loadAvatarContact(Context context, String url, ImageView imageView) {
        loadAvatarContact(context, url, imageView, genAvatarDefaultId(Common.userId));
    }

    public static void loadAvatarContact(Context context, String url, ImageView imageView, int defaultId) {
        displayImage(url, imageView, defaultId);
    }

    public static void loadAvatarBigContact(Context context, String url, ImageView imageView) {
        displayImage(url, imageView, 0);
    }

    public static void loadPhoto(Context context, String url, ImageView imageView) {
        displayImage(url, imageView, 0);
    }

    public static void loadPhotoMessage(Context context, String url, ImageView imageView) {
        displayImage(url, imageView, 0);
    }

    /**
     * Loads the avatar as a bitmap with Glide, and the listener decides what to do with it.
     */
    public static void loadAvatarMap(Context context, String url, ImageView imageView, RequestListener<String, Bitmap> listener) {
        Glide.with(context).load(url).asBitmap().listener(listener).into(imageView);
    }

    /**
     * Crops the middle square of the bitmap to a circle.
     */
    public static Bitmap createCircleBitmap(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f, paint);
        return output;
    }

    /**
     * The same id always gives the same default avatar.
     */
    public static int genAvatarDefaultId(long id) {
        return Constant.avatarDefaultIds[(int) Math.abs(id % Constant.avatarDefaultIds.length)];
    }

    /**
     * Newest first.
     */
    public static List<Post> sortPost(List<Post> posts) {
        Collections.sort(posts, new Comparator<Post>() {
            @Override
            public int compare(Post post1, Post post2) {
                return Long.valueOf(post2.getCreate()).compareTo(post1.getCreate());
            }
        });
        return posts;
    }

    /**
     * Oldest first, so new comments go at the bottom.
     */
    public static List<Comment> sortComment(List<Comment> comments) {
        Collections.sort(comments, new Comparator<Comment>() {
            @Override
            public int compare(Comment comment1, Comment comment2) {
                return Long.valueOf(comment1.getCreate()).compareTo(comment2.getCreate());
            }
        });
        return comments;
    }

    /**
     * Oldest first, as the database returns a chat.
     */
    public static List<Message> sortMessage(List<Message> messages) {
        Collections.sort(messages, new Comparator<Message>() {
            @Override
            public int compare(Message message1, Message message2) {
                return Long.valueOf(message1.getCreate()).compareTo(message2.getCreate());
            }
        });
        return messages;
    }

    /**
     * Last modified first, as the database returns the list.
     */
    public static List<Conversation> sortConversation(List<Conversation> conversations) {
        Collections.sort(conversations, new Comparator<Conversation>() {
            @Override
            public int compare(Conversation conversation1, Conversation conversation2) {
                return Long.valueOf(conversation2.getModified()).compareTo(conversation1.getModified());
            }
        });
        return conversations;
    }

    /**
     * One pokemon per image in the asset folder, named after the file without its extension.
     */
    public static List<Pokemon> getPokemons(Context context) {
        List<Pokemon> pokemons = new ArrayList<Pokemon>();
        try {
            for (String file : context.getAssets().list(Constant.asset_pokemon_path)) {
                pokemons.add(new Pokemon(file.replaceFirst("\\.[^.]*$", ""),
                        Constant.asset_pokemon_url + Constant.asset_pokemon_path + file));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return pokemons;
    }

    /**
     * Made once and then kept in the preferences for this install.
     */
    public static String genUuid(Context context) {
        String key = Constant.pref_app + "uuid";
        String uuid = PrefUtils.getString(key, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            PrefUtils.putString(key, uuid);
        }
        return uuid;
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static void reportMessage(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void reportMessage(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void viewInfo(Context context, long userId) {
        Intent intent = new Intent(context, FriendInfoActivity.class);
        intent.putExtra("userId", userId);
        context.startActivity(intent);
    }

    public static void viewLocation(FragmentManager fragmentManager, double lat, double lng, String text, long userId) {
        ViewLocationDialog.newInstance(lat, lng, text, userId).show(fragmentManager, ViewLocationDialog.class.getSimpleName());
    }

    /**
     * Opens the local copy when there is one; otherwise downloads the file into the temp file
     * folder first. A download already running for this message is not started again.
     */
    public static void openFileMessage(final Message message) {
        if (message.getPath() != null && new File(message.getPath()).exists()) {
            openFile(message.getPath());
        } else if (DownFileManager.getInstance().getProcess(message.getMsgId()) == null) {
            String url = message.getUrl();
            new DownloadFileFromServer(message.getMsgId(), url, url.substring(url.lastIndexOf('/') + 1))
                    .start(new DownloadFileListener() {
                        @Override
                        public void onDownloadFileComplete(String path) {
                            DownFileManager.getInstance().removeProcess(message.getMsgId());
                            openFile(path);
                        }
                    });
        }
    }

    /**
     * Offers the apps that can view the file's type through a chooser.
     */
    private static void openFile(String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        intent.setDataAndType(Uri.fromFile(new File(path)), MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        Intent chooser = Intent.createChooser(intent, null);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Common.context.startActivity(chooser);
    }

    public static void openChatHead(Context context) {
        context.startService(new Intent(context, ChatHeadService.class));
    }

    public static void closeChatHead(Context context) {
        context.stopService(new Intent(context, ChatHeadService.class));
    }

    /**
     * Undoes the login: the stored user and sync cursor, the Common user fields, the database and
     * the cached data, and any packets still waiting to be sent.
     */
    public static void logout() {
        ConnectionManager.loggedInSlaveServer = false;
        Common.isLogin = false;
        Common.clearAll();
        Common.username = null;
        Common.name = null;
        Common.teamId = 0;
        Common.preferences.edit()
                .remove(Constant.pref_login)
                .remove(Constant.pref_user_id)
                .remove(Constant.pref_username)
                .remove(Constant.pref_name)
                .remove(Constant.pref_team_id)
                .remove(Constant.pref_score)
                .remove(Constant.pref_last_sync_conversation)
                .apply();
        Common.db.clearData();
        ContactManager.getInstance().clearAll();
        PostManager.getInstance().clearAll();
        CommentManager.getInstance().clearAll();
        MessageManager.getInstance().clearAll();
        AppNotificationManager.getInstance().clearAll();
        PacketSenderThread.getInstance().clearAllPacketQueue();
    }

    public static void rateApp(Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + Constant.app_packet)));
    }

    public static void gotoSupportPage(Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constant.url_support)));
    }

    /**
     * Sends every phone number in the device's contacts, digits and "+" only.
     */
    public static void scanPhonebook() {
        JSONArray phones = new JSONArray();
        Cursor cursor = Common.context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                phones.put(cursor.getString(0).replaceAll("[^0-9+]", ""));
            }
            cursor.close();
        }
        SendPacketUtils.syncPhoneBook(phones);
    }
}
