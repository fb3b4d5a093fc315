/*
 * Runs once at app start-up to fill the static Common fields that the rest of the app reads. These
 * are the context, screen size, preferences, database handle, saved login and location values,
 * photo and sticker size bounds, and the shared image loader. Saved preferences supply the values,
 * with defaults for anything not yet stored.
 */
package com.bralerex.app;

import android.app.Application;
import android.content.Context;

import com.facebook.FacebookSdk;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.bralerex.common.Common;
import com.bralerex.common.Constant;
import com.bralerex.common.PrefUtils;
import com.bralerex.common.Utils;
import com.bralerex.database.DBHandler;

public class CusApplication extends Application {
	
    @Override
    public void onCreate() {
    	
        super.onCreate();
        Common.context = getApplicationContext();
        Common.screenSize = Utils.getDisplaySize(Common.context);
        Common.preferences = Common.context.getSharedPreferences(Constant.pref_app, Context.MODE_PRIVATE);
        Common.db = DBHandler.getInstance(Common.context);
        Common.dialCode = PrefUtils.getString(Constant.pref_dial_code, "");
        // Joins the saved dial code and phone number, so "+44" and "7000" give "+447000".
        Common.phoneExt = Common.dialCode + PrefUtils.getString(Constant.pref_phone, "");
        Common.isLogin = PrefUtils.getBoolean(Constant.pref_login, false);
        // On a 1080-pixel-wide screen, photos range from 648 to 864 pixels, and stickers are fixed
        // at 324 because both sticker bounds are 30%.
        Common.maxPhotoSize = Common.screenSize.x * 8 / 10;
        Common.minPhotoSize = Common.screenSize.x * 6 / 10;
        Common.maxStickerSize = Common.screenSize.x * 3 / 10;
        Common.minStickerSize = Common.screenSize.x * 3 / 10;
        // Coordinates are stored as strings. The "0" default gives 0.0, and stored text that is
        // not a number makes Double.valueOf throw during start-up.
        Common.lat = Double.valueOf(PrefUtils.getString(Constant.pref_lat, "0"));
        Common.lng = Double.valueOf(PrefUtils.getString(Constant.pref_lng, "0"));
        FacebookSdk.sdkInitialize(Common.context);
        initImageLoader();

        Common.userId = PrefUtils.getLong(Constant.pref_user_id, 0L);
        Common.username = PrefUtils.getString(Constant.pref_username, null);
        Common.name = PrefUtils.getString(Constant.pref_name, null);
        Common.teamId = PrefUtils.getLong(Constant.pref_team_id, 0L);
        Common.radius = PrefUtils.getInt(Constant.pref_radius, 500000);

    }

    private void initImageLoader() {
        // Keeps one size of each image in the memory cache and names disk cache files by the MD5
        // hash of the image URI. The loader must be initialized before any image load.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                Common.context).denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .build();

        ImageLoader.getInstance().init(config);
        Common.imageLoader = ImageLoader.getInstance();
    }
	
}
