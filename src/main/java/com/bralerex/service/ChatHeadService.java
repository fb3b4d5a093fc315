/*
 * Runs a floating chat head made of two overlay views added through WindowManager: a draggable
 * avatar of the signed-in user near the top left and a hidden removal target at the bottom centre.
 * Dragging shows the target and vibrates once when the head first enters it. Releasing over the
 * target closes the service, and a press shorter than 200 ms closes it and opens
 * PublicChatActivity in mode 1. Common.isChatHeadOpen is true while the service lives, and both
 * views are removed on close or destroy.
 */
package com.bralerex.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bralerex.activity.PublicChatActivity;
import com.bralerex.common.Common;
import com.bralerex.common.Utils;
import com.bralerex.go.chat.R;
import com.bralerex.manager.ContactManager;
import com.bralerex.model.Contact;

public class ChatHeadService extends Service {

    private View vChatHead, vRemoveChatHead;
    private WindowManager.LayoutParams chatHeadParams, removeChatHeadParams;
    private WindowManager windowManager;
    private Vibrator vibrator;
    private ImageView imChatheadRemove;
    /**
     * Records whether the previous move event left the head over the target, so the vibration and
     * the selected icon fire only on entering it, not on every move.
     */
    private boolean isCollision = false;

    @Override
    public void onCreate() {
        super.onCreate();

        Common.isChatHeadOpen = true;

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        vChatHead = LayoutInflater.from(this).inflate(R.layout.view_chat_head, null);
        vRemoveChatHead = LayoutInflater.from(this).inflate(R.layout.view_chat_head_remove, null);

        imChatheadRemove = vRemoveChatHead.findViewById(R.id.im_chathead_remove);
        ImageView imAvatar = vChatHead.findViewById(R.id.im_chathead);

        // getAvatarThumb is called on this contact directly, so ContactManager must already hold
        // the signed-in user's contact.
        Contact myContact = ContactManager.getInstance().getContact(Common.userId);
        Utils.loadAvatarContact(this, myContact.getAvatarThumb(), imAvatar, Utils.genAvatarDefaultId(Common.userId));

        initChatHeadRemove();

        initChatHead();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service.
        return null;
    }

    private void initChatHead() {
        // TYPE_PHONE with FLAG_NOT_FOCUSABLE draws the head above other apps while leaving key
        // input to the windows beneath it.
        chatHeadParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // With top-left gravity, x and y are plain pixel offsets from the screen's top-left
        // corner, and isChatHeadCollisionRemove compares them with the screen size.
        chatHeadParams.gravity = Gravity.TOP | Gravity.LEFT;
        chatHeadParams.x = 0;
        chatHeadParams.y = 100;

        windowManager.addView(vChatHead, chatHeadParams);

        vChatHead.setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            private long startClickTime;
            private static final int MAX_CLICK_DURATION = 200;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startClickTime = System.currentTimeMillis();
                        vibrator.vibrate(100);

                        // The starting position and raw touch point are saved so that each move
                        // places the head by the finger's total offset from the press instead of
                        // adding up small steps.
                        initialX = chatHeadParams.x;
                        initialY = chatHeadParams.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_UP:
                        // On release the target is hidden again whatever happens next.
                        vRemoveChatHead.setVisibility(View.GONE);

                        if (isChatHeadCollisionRemove()) {
                            closeService();
                        } else {
                            imChatheadRemove.setImageResource(R.drawable.ic_remove_chathead_n);
                        }

                        // nếu là 1 click --> chuyển vào thẳng activity hội thoại
                        if (System.currentTimeMillis() - startClickTime < MAX_CLICK_DURATION) {
                            // Clicks are detected by time only, not by distance, so a 150 ms press
                            // that also moved still opens the chat. The activity needs
                            // FLAG_ACTIVITY_NEW_TASK because a service context starts it.
                            closeService();
                            Intent intent = new Intent(getBaseContext(), PublicChatActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("mode", 1);
                            ChatHeadService.this.startActivity(intent);
                        }

                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // The target appears only while a drag is in progress.
                        vRemoveChatHead.setVisibility(View.VISIBLE);

                        if (isChatHeadCollisionRemove()) {
                            if (!isCollision) {
                                isCollision = true;
                                // nếu trước đó chưa va chạm, muốn va chạm thì rung 1 cái
                                vibrator.vibrate(100);

                                imChatheadRemove.setImageResource(R.drawable.ic_remove_chathead_s);
                            }
                        } else {
                            isCollision = false;
                            imChatheadRemove.setImageResource(R.drawable.ic_remove_chathead_n);
                        }

                        // For example, a head starting at x 0 with the press at raw x 50 and the
                        // finger now at raw x 230 gives x = 0 + 180 = 180.
                        chatHeadParams.x = initialX + (int) (event.getRawX() - initialTouchX);
                        chatHeadParams.y = initialY + (int) (event.getRawY() - initialTouchY);

                        windowManager.updateViewLayout(vChatHead, chatHeadParams);
                        return true;
                }
                // Other actions, such as ACTION_CANCEL, are not consumed.
                return false;
            }
        });

    }

    private void initChatHeadRemove() {
        removeChatHeadParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // BOTTOM with CENTER places the target at the bottom edge, centred horizontally, which
        // matches the region the collision test checks.
        removeChatHeadParams.gravity = Gravity.BOTTOM | Gravity.CENTER;

        windowManager.addView(vRemoveChatHead, removeChatHeadParams);
        // The target is added hidden; only a drag makes it visible.
        vRemoveChatHead.setVisibility(View.GONE);

    }

    /**
     * chatHeadParams.x có trong khoảng +-200-- >kéo tới view nút x để tắt chat head
     */
    private boolean isChatHeadCollisionRemove() {
        // On a 1080 by 1920 screen, x 450 gives |450 - 540| = 90, which is under 200, and y 1500
        // exceeds 1344, so the head counts as over the target. Here x is the head's left edge, not
        // its centre.
        int x = chatHeadParams.x - Common.screenSize.x / 2;
        return Math.abs(x) < 200 && chatHeadParams.y > Common.screenSize.y * 0.7;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cleared here, as well as set in onCreate, so the flag reads false however the service
        // ends.
        Common.isChatHeadOpen = false;

        // This runs again after closeService has already removed the views; the try blocks in
        // removeAllView catch the repeated removal.
        removeAllView();

        if (vibrator != null) {
            vibrator = null;
        }
    }

    private void closeService() {
        removeAllView();
        stopSelf();
    }

    /**
     * Each view has its own try block, so a failure removing the chat head still lets the target
     * be removed.
     */
    private void removeAllView() {
        try {
            if (vChatHead != null) {
                windowManager.removeView(vChatHead);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (vRemoveChatHead != null) {
                windowManager.removeView(vRemoveChatHead);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
