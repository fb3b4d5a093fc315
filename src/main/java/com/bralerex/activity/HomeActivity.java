/*
 * Runs the main screen: a bottom tab bar switches among life, map, profile, chat and contact
 * panes, and a navigation drawer either swaps the whole area to a chat, call, contact or group
 * pane or starts separate screens. A pane's fragment is added the first time it is shown; after
 * that, switching only changes container visibility, so the fragments keep their state. The drawer
 * header shows the user's own contact, and its avatar can be viewed, picked, taken with the camera
 * or removed, with each change ending in uploadAvatar. Local broadcasts keep the header current. A
 * GPS tracker pushes changed coordinates to shared state and to the server.
 */
package com.bralerex.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralerex.common.BitmapUtils;
import com.bralerex.common.Common;
import com.bralerex.common.Constant;
import com.bralerex.common.Notify;
import com.bralerex.common.NotifySerivce;
import com.bralerex.common.PrefUtils;
import com.bralerex.common.SendPacketUtils;
import com.bralerex.common.UploadFileToServer;
import com.bralerex.common.Utils;
import com.bralerex.fragment.CallFragment;
import com.bralerex.fragment.ContactFragment;
import com.bralerex.fragment.GroupFragment;
import com.bralerex.fragment.LifeFragment;
import com.bralerex.fragment.ListChatFragment;
import com.bralerex.fragment.MapFragment;
import com.bralerex.fragment.ProfileFragment;
import com.bralerex.gcm.RegisterGCMService;
import com.bralerex.go.chat.R;
import com.bralerex.listener.UploadFileListener;
import com.bralerex.manager.ContactManager;
import com.bralerex.model.Contact;
import com.selrador.TnAttachListener;
import com.selrador.TnAttachUtils;
import com.selrador.file.TnFile;
import com.selrador.gallery.TnDirectoryActivity;
import com.selrador.gallery.TnPhoto;
import com.selrador.location.TnGPSTracker;
import com.selrador.location.TnGPSTrackerListener;
import com.selrador.location.TnGoogleServiceUtils;
import com.selrador.sticker.TnSticker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Also receives gallery results through TnAttachListener and location fixes through
 * TnGPSTrackerListener. Of the attach callbacks, only photos are acted on.
 */
public class HomeActivity extends CusAppCompatActivity implements
        TnAttachListener, TnGPSTrackerListener {

    /**
     * Request code for the camera intent. onActivityResult matches on it to know the returned
     * image is the new avatar.
     */
    private static final int REQUEST_TAKE_PHOTO = 1001;

    /**
     * Passed to requestPermissions for the camera. onRequestPermissionsResult reopens the camera
     * when this code comes back fully granted.
     */
    public static final int PERMISSION_RQ_CAMERA = 101;

    private DrawerLayout drawerLayout;

    private TextView tvName;
    private TextView tvMind;
    private ImageView imAvatar;
    private View menuLife;
    private View menuChatHistory;
    private View menuCallHistory;
    private View menuContact;
    private View menuGroup;
    private View menuSetting;
    private View menuAccount;
    private View menuSoundSetting;
    private View menuTerm;
    private View menuAppInfo;

    /**
     * Bottom tab buttons. The one for the current tab gets the tab_home_s colour and all others
     * tab_home_n.
     */
    private View btnTabLife, btnTabPoke, btnTabChat, btnTabContact, btnTabMap;
    /**
     * Parent of the bottom tab bar. It is hidden whenever a drawer pane (chat, call, contact,
     * group) takes over the screen.
     */
    private View vTab;
    /**
     * Per-tab fragment containers inside the life area. Exactly one is VISIBLE after any
     * displayTab call.
     */
    private View vTabLife, vTabPoke, vTabChat, vTabContact, vTabMap;

    /**
     * Top-level areas chosen from the drawer. vContainLife holds the tab bar and the tab panes,
     * and the others hold one drawer pane each.
     */
    private View vContainLife, vContainChat, vContainCall, vContainContact, vContainGroup;

    /**
     * Shared by the chat tab and the drawer chat pane, so it points to whichever of the two was
     * created last.
     */
    private ListChatFragment chatFragment;
    private ContactFragment contactFragment;
    /**
     * Stays null until its tab is first shown. That null check is what stops a second fragment
     * being added to the same container.
     */
    private LifeFragment lifeFragment;
    private ProfileFragment pokeFragment;
    /**
     * Null until the map tab has been opened, and the map options menu items are ignored while it
     * is null.
     */
    private MapFragment mapFragment;

    private CallFragment callFragment;
    private GroupFragment groupFragment;

    private ImageView imTabLife, imTabPoke, imTabChat, imTabContact, imTabMap;

    private BroadcastReceiver updateInfoReceiver;

    private ImageView imTextTitle;
    /**
     * Null until onCreateOptionsMenu runs. The displayTab methods check it before toggling the map
     * menu group.
     */
    private Menu menu;

    /**
     * Where the camera is told to write the photo. Set just before the capture intent is launched
     * and read back in onActivityResult. It is also saved in the instance state.
     */
    private String pictureTakePath;

    private BroadcastReceiver networkReceiver;

    /**
     * Stays null when location access is unavailable, so onDestroy checks it before stopping.
     */
    private TnGPSTracker gpsTracker;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored before anything else, so a camera result that arrives after the activity was
        // recreated still finds its file path.
        if (savedInstanceState != null) pictureTakePath = savedInstanceState.getString("pictureTakePath");

        setContentView(R.layout.activity_home);

        // Opening from a notification clears the shared flag Common.isNotificationVisiable.
        boolean clickFromNotification = getIntent().getBooleanExtra("clickFromNotification", false);
        if (clickFromNotification) {
            Common.isNotificationVisiable = false;
        }

        // Order matters. initToolbar sets imTextTitle, which displayTabLife (called from
        // initComponentView) uses. initComponentView looks up the tab buttons that
        // initListenerView attaches to. The receivers write to the header views found in
        // initNavigationDrawer.
        initToolbar();
        initNavigationDrawer();
        initComponentView();
        initListenerView();
        registerBroadcastReceiver();

        // The registration service is started only while the stored flag is still false, so after
        // one success it is not started again on later launches.
        if (!PrefUtils.getBoolean(Constant.pref_gcm_register, false)) {
            Intent pushIntent = new Intent(this, RegisterGCMService.class);
            startService(pushIntent);
        }

        // Seeds the shared network state at start. Later changes arrive through the
        // APP_CONNECTION_STATE broadcast.
        if (Utils.checkNetwork(this)) {
            Common.networkState = Constant.app_state_connected_network;
        } else {
            Common.networkState = Constant.app_state_wait_network;
        }
        setSubTitle();

        // Last step, so the tracker's location callbacks only arrive once every view and receiver
        // is in place.
        initGPSTracker();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Balances registerBroadcastReceiver. Without it the local broadcast manager would keep
        // delivering to a destroyed activity.
        unregisterBroadcastReceiver();
        if (gpsTracker != null) {
            gpsTracker.stopGPSTracker();
        }
    }

    private void initToolbar() {
        // The custom bar view is inflated without a parent and installed with setCustomView. The
        // home-as-up indicator becomes the drawer button, and onOptionsItemSelected handles it as
        // android.R.id.home.
        View actionbarView = getLayoutInflater().inflate(R.layout.actionbar_home, null);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_white);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setElevation(2);
        getSupportActionBar().setCustomView(actionbarView);

        // Title image that each displayTab method swaps to name the current tab.
        imTextTitle = actionbarView.findViewById(R.id.im_app_name_white);


    }

    private void initNavigationDrawer() {
        drawerLayout = findViewById(R.id.drawer_layout);

        tvName = findViewById(R.id.tv_name);
        tvMind = findViewById(R.id.tv_mind);
        imAvatar = findViewById(R.id.im_avatar);

        menuLife = findViewById(R.id.btn_life);
        menuChatHistory = findViewById(R.id.btn_chat_history);
        menuCallHistory = findViewById(R.id.btn_call_history);
        menuContact = findViewById(R.id.btn_contact);
        menuGroup = findViewById(R.id.btn_group);
        menuSetting = findViewById(R.id.btn_setting);
        menuAccount = findViewById(R.id.btn_account);
        menuSoundSetting = findViewById(R.id.btn_sound_setting);
        menuTerm = findViewById(R.id.btn_term_and_codition);
        menuAppInfo = findViewById(R.id.btn_app_info);

        // Life is the initial pane, so its drawer entry starts highlighted with plain white
        // instead of the selector background.
        menuLife.setBackgroundResource(R.color.white);

        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();

        tx.commit();



        // Fills the header from the locally stored own contact. If none is stored yet, the header
        // keeps its layout defaults.
        Contact myContact = ContactManager.getInstance().getContact(Common.userId);
        fillData(myContact);

        tvName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), UpdateInfoActivity.class);
                // type 0 asks UpdateInfoActivity to edit the name, and type 1 below the mind text.
                intent.putExtra("type", 0);
                startActivity(intent);
            }
        });

        tvMind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), UpdateInfoActivity.class);
                intent.putExtra("type", 1);
                startActivity(intent);
            }
        });

        imAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                // The order of these four labels fixes the meaning of which in the click handler:
                // 0 view, 1 choose, 2 take, 3 remove.
                builder.setItems(new String[]{
                                getString(R.string.view_photo),
                                getString(R.string.choose_avatar),
                                getString(R.string.take_avatar),
                                getString(R.string.remove_avatar)},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    Contact myContact = ContactManager.getInstance().getContact(Common.userId);
                                    // Without a stored own contact there is no avatar URL to show,
                                    // so the tap does nothing.
                                    if (myContact != null) {
                                        Intent intent = new Intent(HomeActivity.this, ViewPhotoActivity.class);
                                        intent.putExtra("path", myContact.getUrlAvatar());
                                        startActivity(intent);
                                    }
                                } else if (which == 1) {
                                    // Registers this activity before the picker opens.
                                    // onAttachPhoto then uploads the first chosen photo.
                                    TnAttachUtils.registerTnAttachListener(HomeActivity.this);
                                    Intent intent = new Intent(HomeActivity.this, TnDirectoryActivity.class);
                                    intent.putExtra("mode", TnDirectoryActivity.MODE_SELECT_ONE_PHOTO);
                                    startActivity(intent);
                                } else if (which == 2) {
                                    hanlderOpenCamera();
                                } else if (which == 3) { //remove avatar
                                    AlertDialog.Builder removeBuilder = new AlertDialog.Builder(HomeActivity.this);
                                    removeBuilder.setMessage(R.string.remove_avatar_confirm);
                                    removeBuilder.setNegativeButton(R.string.cancel, null);
                                    removeBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // A null path is the removal case of uploadAvatar. It
                                            // clears the stored thumbnail and sends an empty
                                            // avatar to the server.
                                            uploadAvatar(null);
                                        }
                                    });
                                    removeBuilder.show();
                                }
                            }
                        });

                builder.show();
            }
        });

        findViewById(R.id.btn_public_chat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this, PublicChatActivity.class);
                // Id 0 is passed as a long, since the receiver reads it as a long extra.
                intent.putExtra("publicChatId", 0L);
                startActivity(intent);
            }
        });

        // Each drawer pane handler paints its own entry plain white and every other pane entry
        // with the selector, then swaps the screen and closes the drawer. The setting entry is
        // only reset here, because it opens a separate screen.
        menuLife.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuLife.setBackgroundResource(R.color.white);
                menuChatHistory.setBackgroundResource(R.drawable.btn_white_selector);
                menuCallHistory.setBackgroundResource(R.drawable.btn_white_selector);
                menuContact.setBackgroundResource(R.drawable.btn_white_selector);
                menuGroup.setBackgroundResource(R.drawable.btn_white_selector);
                menuSetting.setBackgroundResource(R.drawable.btn_white_selector);
                replaceFragmentPokemon();

                drawerLayout.closeDrawers();
            }
        });


        menuChatHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuLife.setBackgroundResource(R.drawable.btn_white_selector);
                menuChatHistory.setBackgroundResource(R.color.white);
                menuCallHistory.setBackgroundResource(R.drawable.btn_white_selector);
                menuContact.setBackgroundResource(R.drawable.btn_white_selector);
                menuGroup.setBackgroundResource(R.drawable.btn_white_selector);
                menuSetting.setBackgroundResource(R.drawable.btn_white_selector);
                replaceFragmentChat();

                drawerLayout.closeDrawers();
            }
        });

        menuCallHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuLife.setBackgroundResource(R.drawable.btn_white_selector);
                menuChatHistory.setBackgroundResource(R.drawable.btn_white_selector);
                menuCallHistory.setBackgroundResource(R.color.white);
                menuContact.setBackgroundResource(R.drawable.btn_white_selector);
                menuGroup.setBackgroundResource(R.drawable.btn_white_selector);
                menuSetting.setBackgroundResource(R.drawable.btn_white_selector);
                replaceFragmentCall();

                drawerLayout.closeDrawers();
            }
        });

        menuContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuLife.setBackgroundResource(R.drawable.btn_white_selector);
                menuChatHistory.setBackgroundResource(R.drawable.btn_white_selector);
                menuCallHistory.setBackgroundResource(R.drawable.btn_white_selector);
                menuContact.setBackgroundResource(R.color.white);
                menuGroup.setBackgroundResource(R.drawable.btn_white_selector);
                menuSetting.setBackgroundResource(R.drawable.btn_white_selector);
                replaceFragmentContact();

                drawerLayout.closeDrawers();
            }
        });

        menuGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuLife.setBackgroundResource(R.drawable.btn_white_selector);
                menuChatHistory.setBackgroundResource(R.drawable.btn_white_selector);
                menuCallHistory.setBackgroundResource(R.drawable.btn_white_selector);
                menuContact.setBackgroundResource(R.drawable.btn_white_selector);
                menuGroup.setBackgroundResource(R.color.white);
                menuSetting.setBackgroundResource(R.drawable.btn_white_selector);
                replaceFragmentGroup();

                drawerLayout.closeDrawers();
            }
        });

        // These entries open separate activities. They leave the current pane and drawer highlight
        // as they are, and the drawer stays open.
        menuSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), GeneralSetting.class);
                startActivity(intent);
            }
        });

        menuAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getBaseContext(), InfoActivity.class));
            }
        });

        menuSoundSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getBaseContext(), NotificationSoundActivity.class));
            }
        });

        menuTerm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getBaseContext(), TermsCoditionsActivity.class));
            }
        });

        menuAppInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getBaseContext(), SettingActivity.class));
            }
        });

    }

    private void initComponentView() {

        vContainLife = findViewById(R.id.v_contain_life);
        vContainChat = findViewById(R.id.v_contain_chat);
        vContainCall = findViewById(R.id.v_contain_call);
        vContainContact = findViewById(R.id.v_contain_contact);
        vContainGroup = findViewById(R.id.v_contain_group);

        vTab = findViewById(R.id.v_tab);
        vTabLife = findViewById(R.id.v_life);
        vTabMap = findViewById(R.id.v_map);
        vTabPoke = findViewById(R.id.v_poke);
        vTabChat = findViewById(R.id.v_chat);
        vTabContact = findViewById(R.id.v_contact);
        btnTabLife = findViewById(R.id.btn_tab_life);
        btnTabMap = findViewById(R.id.btn_tab_map);
        btnTabPoke = findViewById(R.id.btn_tab_poke);
        btnTabChat = findViewById(R.id.btn_tab_chat);
        btnTabContact = findViewById(R.id.tab_contact);
        imTabLife = findViewById(R.id.im_tab_life);
        imTabMap = findViewById(R.id.im_tab_map);
        imTabPoke = findViewById(R.id.im_tab_poke);
        imTabChat = findViewById(R.id.im_tab_chat);
        imTabContact = findViewById(R.id.im_tab_contact);

        // The life tab is shown first. This also adds the life fragment to its container on every
        // fresh start.
        displayTabLife();
    }

    private void initListenerView() {
        btnTabLife.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayTabLife();
            }
        });

        btnTabMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayTabMap();
            }
        });

        btnTabPoke.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayTabPoke();
            }
        });

        btnTabChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayTabChat();
            }
        });

        btnTabContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayTabContact();
            }
        });

    }

    /**
     * On API 23 and later, a missing camera permission triggers a request and an early return.
     * onRequestPermissionsResult calls this again once it is granted. Below API 23 the permission
     * is granted at install, so the check is skipped.
     */
    private void hanlderOpenCamera() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<String>();
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(android.Manifest.permission.CAMERA);
            }
            if (permissions.size() > 0) {
                String[] strPermission = permissions.toArray(new String[permissions.size()]);
                ActivityCompat.requestPermissions(this, strPermission, PERMISSION_RQ_CAMERA);
                return;
            }
        }

        // A fresh file name per shot from the current millisecond count, for example 1234.jpg
        // inside .picture_tmp, so an earlier capture is never overwritten.
        File file = new File(Utils.getAppSubDirectory(this, ".picture_tmp"), System.currentTimeMillis() + ".jpg");
        pictureTakePath = file.getPath();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app writes the full image to this file, so the result intent is not read in
        // onActivityResult.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));

        startActivityForResult(intent, REQUEST_TAKE_PHOTO);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Passes a fragment's own request (the contact tab's phonebook scan) on to that fragment.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every requested permission must be granted. One denial among several results stops here
        // without opening anything.
        if (grantResults.length > 0) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
        } else {
            // A cancelled request opens nothing and does not ask again.
            return;
        }

        // Only the camera code is acted on. Any other fully granted code falls through without
        // effect here.
        switch (requestCode) {
            case PERMISSION_RQ_CAMERA:
                hanlderOpenCamera();
                break;
            default:
                break;
        }
    }


    /** The camera may outlive this screen, so its target path is kept for the recreated one. */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("pictureTakePath", pictureTakePath);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful capture uploads. A cancel leaves the avatar unchanged, and the path is
        // kept but unused until the next shot replaces it.
        switch (requestCode) {
            case REQUEST_TAKE_PHOTO:
                if (resultCode == Activity.RESULT_OK) {
                    uploadAvatar(pictureTakePath);
                }
                break;
        }
    }

    private void registerBroadcastReceiver() {
        // Handles profile changes broadcast within the app. A missing userId reads as 0, and only
        // an update for the signed-in user changes the header.
        updateInfoReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                long userId = intent.getLongExtra("userId", 0);
                if (userId == Common.userId) {
                    String name = intent.getStringExtra("name");
                    String avatar = intent.getStringExtra("avatar");
                    String mind = intent.getStringExtra("mind");


                    Utils.loadAvatarContact(HomeActivity.this, avatar, imAvatar);

                    tvName.setText(name);
                    tvMind.setText(mind);

                    // An empty or null mind shows the hint text instead of a blank line.
                    if(mind != null && mind.length()>0) {
                        tvMind.setText(mind);
                    }else{
                        tvMind.setText(R.string.mind_hint);
                    }
                }
            }
        };
        // Registered with LocalBroadcastManager, so only broadcasts from inside this app process
        // arrive.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateInfoReceiver, new IntentFilter(Notify.UPDATE_INFO.getValue()));

        // Reacts to connection state changes by refreshing the subtitle.
        networkReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                setSubTitle();
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(networkReceiver, new IntentFilter(Notify.APP_CONNECTION_STATE.getValue()));

    }

    private void setSubTitle() {
    }

    private void unregisterBroadcastReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateInfoReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(networkReceiver);
    }

    /**
     * Shows the life tab. The fragment is added to v_life only while lifeFragment is null, which
     * means once per activity instance. Then the tab area is brought to front, v_life is made the
     * only visible tab pane, and the icon, button colour and title image are marked as selected.
     * The other displayTab methods follow the same steps for their own tab.
     */
    private void displayTabLife() {
        if (lifeFragment == null) {
            lifeFragment = new LifeFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.v_life, lifeFragment);
            transaction.commit();
        }
        // Brings back the tab area in case a drawer pane was covering it, so tapping a tab always
        // ends on the tab bar.
        replaceFragmentPokemon();

        vTabLife.setVisibility(View.VISIBLE);
        vTabMap.setVisibility(View.GONE);
        vTabPoke.setVisibility(View.GONE);
        vTabChat.setVisibility(View.GONE);
        vTabContact.setVisibility(View.GONE);

        imTabLife.setImageResource(R.drawable.tab_life_s);
        imTabMap.setImageResource(R.drawable.tab_map);
        imTabPoke.setImageResource(R.drawable.tab_poke);
        imTabChat.setImageResource(R.drawable.tab_chat);
        imTabContact.setImageResource(R.drawable.tab_contact);

        btnTabLife.setBackgroundColor(getResources().getColor(R.color.tab_home_s));
        btnTabMap.setBackgroundColor(getResources().getColor(R.color.tab_home_n));
        btnTabPoke.setBackgroundColor(getResources().getColor(R.color.tab_home_n));
        btnTabChat.setBackgroundColor(getResources().getColor(R.color.tab_home_n));
        btnTabContact.setBackgroundColor(getResources().getColor(R.color.tab_home_n));

        imTextTitle.setVisibility(View.VISIBLE);
        imTextTitle.setImageResource(R.drawable.ic_appname_white);

        // The menu is still null during onCreate, since the options menu is created later. The
        // group shows on the map tab only.
        if (menu != null) {
            menu.setGroupVisible(R.id.action_group_menu_home, false);
        }
    }

    /**
     * The map fragment is kept in a field so onOptionsItemSelected can forward the map menu
     * actions to it.
     */
    private void displayTabMap() {
        if (mapFragment == null) {
            mapFragment = new MapFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.v_map, mapFragment);
            transaction.commit();
        }
        replaceFragmentPokemon();

        vTabLife.setVisibility(View.GONE);
        vTabMap.setVisibility(View.VISIBLE);
        vTabPoke.setVisibility(View.GONE);
        vTabChat.setVisibility(View.GONE);
        vTabContact.setVisibility(View.GONE);

        imTabLife.setImageResource(R.drawable.tab_life);
        imTabMap.setImageResource(R.drawable.tab_map_s);
        imTabPoke.setImageResource(R.drawable.tab_poke);
        imTabChat.setImageResource(R.drawable.tab_chat);
        imTabContact.setImageResource(R.drawable.tab_contact);

        btnTabLife.setBackgroundColor(getResources().getColor(R.color.tab_home_n));
        btnTabMap.setBackgroundColor(getResources().getColor(R.color.tab_home_s));
        btnTabPoke.setBackgroundColor(getResources().getColor(R.color.tab_home_n));
        btnTabChat.setBackgroundColor(getResources().getColor(R.color.tab_home_n));
        btnTabContact.setBackgroundColor(getResources().getColor(R.color.tab_home_n));

        imTextTitle.setVisibility(View.VISIBLE);
        imTextTitle.setImageResource(R.drawable.ic_map_text_white);

        if (menu != null) {
            // The home menu group is visible on the map tab only.
            menu.setGroupVisible(R.id.action_group_menu_home, true);
        }
    }

    private void displayTabPoke() {
        if (pokeFragment == null) {
            // Shows the profile of the signed-in user, built from Common.userId when first opened.
            pokeFragment = ProfileFragment.newInstance(Common.userId);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.v_poke, pokeFragment);
            transaction.commit();
        }
        replaceFragmentPokemon();


        vTabLife.setVisibility(View.GONE);
        vTabMap.setVisibility(View.GONE);
        vTabPoke.setVisibility(View.VISIBLE);
        vTabChat.setVisibility(View.GONE);
        vTabContact.setVisibility(View.GONE);

        imTabLife.setImageResource(R.drawable.tab_life);
        imTabMap.setImageResource(R.drawable.tab_map);
        imTabPoke.setImageResource(R.drawable.tab_poke_s);
        imTabChat.setImageResource(R.drawable.tab_chat);
        imTabContact.setImageResource(R.drawable.tab_contact);

        btnTabLife.setBackgroundColor(getResources().getColor(R.color.tab_home_n));
        btnTabMap.setBackgroundColor(getResources().getColor(R.color.tab_home_n));
        btnTabPoke.setBackgroundColor(getResources().getColor(R.color.tab_home_s));
        btnTabChat.setBackgroundColor(getResources().getColor(R.color.tab_home_n));
        btnTabContact.setBackgroundColor(getResources().getColor(R.color.tab_home_n));

        imTextTitle.setVisibility(View.VISIBLE);
        imTextTitle.setImageResource(R.drawable.ic_profile_text_white);

        if (menu != null) {
            menu.setGroupVisible(R.id.action_group_menu_home, false);
        }
    }

    private void displayTabChat() {
        // Unlike the field checks of the other tabs, this asks the fragment manager whether v_chat
        // already holds a fragment. One already present, for example restored by the system, is
        // kept instead of adding another.
        if (getSupportFragmentManager().findFragmentById(R.id.v_chat) == null) {
            chatFragment = new ListChatFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.v_chat, chatFragment);
            transaction.commit();
        }
        replaceFragmentPokemon();


        vTabLife.setVisibility(View.GONE);
        vTabMap.setVisibility(View.GONE);
        vTabPoke.setVisibility(View.GONE);
        vTabChat.setVisibility(View.VISIBLE);
        vTabContact.setVisibility(View.GONE);

        imTabLife.setImageResource(R.drawable.tab_life);
        imTabMap.setImageResource(R.drawable.tab_map);
        imTabPoke.setImageResource(R.drawable.tab_poke);
        imTabChat.setImageResource(R.drawable.tab_chat_s);
        imTabContact.setImageResource(R.drawable.tab_contact);

        btnTabLife.setBackgroundColor(getResources().getColor(R.color.tab_home_n));
        btnTabMap.setBackgroundColor(getResources().getColor(R.color.tab_home_n));
        btnTabPoke.setBackgroundColor(getResources().getColor(R.color.tab_home_n));
        btnTabChat.setBackgroundColor(getResources().getColor(R.color.tab_home_s));
        btnTabContact.setBackgroundColor(getResources().getColor(R.color.tab_home_n));

        imTextTitle.setVisibility(View.VISIBLE);
        imTextTitle.setImageResource(R.drawable.ic_chat_text_white);

        if (menu != null) {
            menu.setGroupVisible(R.id.action_group_menu_home, false);
        }
    }

    private void displayTabContact() {
        // Checks the container through the fragment manager, the same way as the chat tab.
        if (getSupportFragmentManager().findFragmentById(R.id.v_contact) == null) {
            contactFragment = new ContactFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.v_contact, contactFragment);
            transaction.commit();
        }
        replaceFragmentPokemon();


        vTabLife.setVisibility(View.GONE);
        vTabMap.setVisibility(View.GONE);
        vTabPoke.setVisibility(View.GONE);
        vTabChat.setVisibility(View.GONE);
        vTabContact.setVisibility(View.VISIBLE);

        imTabLife.setImageResource(R.drawable.tab_life);
        imTabMap.setImageResource(R.drawable.tab_map);
        imTabPoke.setImageResource(R.drawable.tab_poke);
        imTabChat.setImageResource(R.drawable.tab_chat);
        imTabContact.setImageResource(R.drawable.tab_contact_s);

        btnTabLife.setBackgroundColor(getResources().getColor(R.color.tab_home_n));
        btnTabMap.setBackgroundColor(getResources().getColor(R.color.tab_home_n));
        btnTabPoke.setBackgroundColor(getResources().getColor(R.color.tab_home_n));
        btnTabChat.setBackgroundColor(getResources().getColor(R.color.tab_home_n));
        btnTabContact.setBackgroundColor(getResources().getColor(R.color.tab_home_s));

        imTextTitle.setVisibility(View.VISIBLE);
        imTextTitle.setImageResource(R.drawable.ic_contact_text_white);

        if (menu != null) {
            menu.setGroupVisible(R.id.action_group_menu_home, false);
        }
    }

    /**
     * Returns to the tabbed area: shows the life container and the tab bar and hides all four
     * drawer panes. Every displayTab method calls it, and so does the drawer's life entry.
     */
    private void replaceFragmentPokemon() {
        vContainLife.setVisibility(View.VISIBLE);
        vTab.setVisibility(View.VISIBLE);
        vContainChat.setVisibility(View.GONE);
        vContainCall.setVisibility(View.GONE);
        vContainContact.setVisibility(View.GONE);
        vContainGroup.setVisibility(View.GONE);
    }

    /**
     * Each drawer pane method adds its fragment on first use, then shows only its own container
     * and hides both the life area and the tab bar. Chat and contact check the container through
     * the fragment manager, while call and group check their fields.
     */
    private void replaceFragmentChat() {
        if (getSupportFragmentManager().findFragmentById(R.id.v_contain_chat) == null) {
            chatFragment = new ListChatFragment();

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.v_contain_chat, chatFragment);
            transaction.commit();
        }
        vContainLife.setVisibility(View.GONE);
        vTab.setVisibility(View.GONE);
        vContainChat.setVisibility(View.VISIBLE);
        vContainCall.setVisibility(View.GONE);
        vContainContact.setVisibility(View.GONE);
        vContainGroup.setVisibility(View.GONE);
    }

    private void replaceFragmentCall() {
        if (callFragment == null) {
            callFragment = new CallFragment();

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.v_contain_call, callFragment);
            transaction.commit();
        }
        vContainLife.setVisibility(View.GONE);
        vTab.setVisibility(View.GONE);
        vContainChat.setVisibility(View.GONE);
        vContainCall.setVisibility(View.VISIBLE);
        vContainContact.setVisibility(View.GONE);
        vContainGroup.setVisibility(View.GONE);
    }

    private void replaceFragmentContact() {
        if (getSupportFragmentManager().findFragmentById(R.id.v_contain_contact) == null) {
            contactFragment = new ContactFragment();

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.v_contain_contact, contactFragment);
            transaction.commit();
        }
        vContainLife.setVisibility(View.GONE);
        vTab.setVisibility(View.GONE);
        vContainChat.setVisibility(View.GONE);
        vContainCall.setVisibility(View.GONE);
        vContainContact.setVisibility(View.VISIBLE);
        vContainGroup.setVisibility(View.GONE);
    }

    private void replaceFragmentGroup() {
        if (groupFragment == null) {
            groupFragment = new GroupFragment();

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.v_contain_group, groupFragment);
            transaction.commit();
        }
        vContainLife.setVisibility(View.GONE);
        vTab.setVisibility(View.GONE);
        vContainChat.setVisibility(View.GONE);
        vContainCall.setVisibility(View.GONE);
        vContainContact.setVisibility(View.GONE);
        vContainGroup.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the given contact in the drawer header. A null contact leaves the header untouched.
     */
    private void fillData(Contact myContact) {
        if (myContact != null) {
            String name = myContact.getName();

            // A contact whose name is still its phone number gets a leading plus, so a name equal
            // to the number 123456 shows as +123456.
            if (name.equals(myContact.getPhoneNumber())) {
                name = "+" + myContact.getPhoneNumber();
            }

            tvName.setText(name);

            if(myContact.getMind()!= null && myContact.getMind().length()>0){
                tvMind.setText(myContact.getMind());
            }else{
                tvMind.setText(R.string.mind_hint);
            }

            // When the contact has no avatar URL, the default image is chosen from the user id.
            Utils.loadAvatarContact(this, myContact.getUrlAvatar(), imAvatar, Utils.genAvatarDefaultId(myContact.getUserId()));
        }
    }

    /**
     * Changes the own avatar. A null path removes it at once in the database, header and server.
     * Any other path is compressed to a temporary file and uploaded, and on completion the
     * returned URL is written locally and sent to the server. Exceptions thrown before the upload
     * starts are printed and change nothing. Exceptions inside the completion callback are not
     * caught here.
     */
    private void uploadAvatar(String path) {
        try{
            if (path == null) {
                Contact myContact = ContactManager.getInstance().getContact(Common.userId);
                if (myContact != null) {
                    myContact.setAvatarThumb(path);

                    Common.db.updateContact(myContact);
                    fillData(myContact);
                }

                // The server receives an empty string for a removed avatar, while the local record
                // holds null.
                SendPacketUtils.updateAvatar("");
            } else {

                // The compressed copy is what gets uploaded. The picked or captured original is
                // left as it is.
                String tmpPath = BitmapUtils.compressAndStoreTmpBitmap(HomeActivity.this, path);

                // getAndIncrement gives each upload its own id from the shared counter, so
                // overlapping uploads do not share one.
                UploadFileToServer uploadFileToServer = new UploadFileToServer(Common.msgId.getAndIncrement(), tmpPath, UploadFileToServer.TYPE_UPLOAD_AVATAR);
                uploadFileToServer.start(new UploadFileListener() {
                    @Override
                    public void onUploadFileComplete(final String url) {
                        // The completion may come off the main thread. Posting to the UI thread
                        // keeps the view updates in fillData and the contact changes on the main
                        // thread.
                        HomeActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The contact is looked up again here rather than captured
                                // earlier. This way the update applies to the record as it stands
                                // when the upload finishes.
                                // Without a stored own contact, only the server is sent the new avatar.
                                Contact myContact = ContactManager.getInstance().getContact(Common.userId);
                                if (myContact != null) {
                                    myContact.setAvatarThumb(url);

                                    Common.db.updateContact(myContact);
                                    fillData(myContact);
                                }

                                // Sent even when no local contact exists, so the server always
                                // learns the new URL.
                                SendPacketUtils.updateAvatar(url);
                            }
                        });
                    }
                });
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onAttachPhoto(List<TnPhoto> photos) {
        // A null or empty selection is ignored. With several photos only the first is used.
        if (photos != null && photos.size() > 0) {
            uploadAvatar(photos.get(0).getPath());
        }
    }

    @Override
    public void onAttachLocation(String address, double lat, double lng) {

    }

    @Override
    public void onAttachFile(TnFile tnFile) {

    }

    @Override
    public void onAttachAudio(TnFile tnFile) {

    }

    @Override
    public void onAttachSticker(TnSticker tnSticker) {

    }

    /**
     * Keeps the inflated menu so the displayTab methods can show or hide its map group later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);

        this.menu = menu;
        return true;
    }

    /**
     * Returns true for every item, so none is passed on, including ones not listed here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                drawerLayout.openDrawer(Gravity.START);
                break;
            case R.id.action_display_all:
                // Map actions do nothing until the map tab has been opened once and its fragment
                // exists.
                if (mapFragment != null) {
                    mapFragment.displayAll();
                }
                break;
            case R.id.action_display_user:
                if (mapFragment != null) {
                    mapFragment.displayUser();
                }
                break;
            case R.id.action_display_gym:
                if (mapFragment != null) {
                    mapFragment.displayGYM();
                }
                break;
            case R.id.action_create_gym:
                createGYM();
                break;
        }

        return true;
    }

    /**
     * Creates the tracker only when location access is available. It then delivers fixes to
     * onUpdateLocation until onDestroy stops it.
     */
    private void initGPSTracker() {
        if (TnGoogleServiceUtils.isLocationAccessAvailable()) {
            gpsTracker = new TnGPSTracker(this, this);
        }
    }

    @Override
    public void onUpdateLocation(Location location) {
        // Exact comparison against the last stored coordinates. A fix repeating the same latitude
        // and longitude sends nothing, and a change in either one stores both and notifies the
        // service.
        if (Common.lat != location.getLatitude() || Common.lng != location.getLongitude()) {
            Common.lat = location.getLatitude();
            Common.lng = location.getLongitude();

            NotifySerivce.updateLocation(location.getLatitude(), location.getLongitude());
        }
    }

    private void createGYM() {
        Contact myContact = ContactManager.getInstance().getContact(Common.userId);
        // At least 20 points are needed to create a gym. A score of 19, or an own contact not
        // stored yet, shows the warning, and 20 goes on to the confirmation dialog.
        if (myContact == null || myContact.getScore() < 20) {
            Utils.reportMessage(this, R.string.create_gym_warning);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.create_gym_confirm);
            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The extra isCreateGym set to 1 tells the post screen to run in gym creation
                    // mode.
                    startActivity(new Intent(getBaseContext(), PokemonNewPostActivity.class).putExtra("isCreateGym", 1));
                }
            });
            builder.show();
        }
    }
}
