/*
 * Holds fixed codes, resource tables, server addresses and preference keys used across the app.
 * The int codes tag posts, chats, message types and states, and must match what stores and
 * receivers expect. String fields without final are computed once when the class initializes, so
 * reassigning base_url or app_packet later does not change the URLs or keys built from them.
 */
package com.bralerex.common;

import com.bralerex.go.chat.R;

public class Constant {

	public static final int post_type_text = 0;
	public static final int post_type_photo = 1;
	public static final int post_type_gym = 2;
	public static final int post_type_banner = 100;

	public static final int comment_type_text = 0;
	public static final int comment_type_photo = 1;

	public static final int chat_private = 0;
	public static final int chat_group = 1;
	public static final int chat_public = 2;

	public static final int status_msg_unread = 0;
	public static final int status_msg_read = 1;
	public static final int status_msg_delivery = 2;
	public static final int status_msg_sent = 1;
	public static final int status_msg_sending = 0;
	public static final int status_msg_error = 4;

	public static final int type_msg_datetime = 0;
	public static final int type_msg_notify  = 1;

	/**
	 * Each message kind takes an even code when sent and the next odd code when received: photo is
	 * 6 sent and 7 received.
	 */
	public static final int type_msg_text_sent = 2;
	public static final int type_msg_text_to = 3;

	public static final int type_msg_sticker_sent = 4;
	public static final int type_msg_sticker_to = 5;

	public static final int type_msg_photo_sent = 6;
	public static final int type_msg_photo_to = 7;

	public static final int type_msg_voice_sent = 8;
	public static final int type_msg_voice_to = 9;

	public static final int type_msg_location_sent = 10;
	public static final int type_msg_location_to = 11;

	public static final int type_msg_file_sent = 12;
	public static final int type_msg_file_to = 13;

	/**
	 * Initializing this class calls Common.context.getString, so Common.context must be set before
	 * the first read of any field that is not a compile-time constant, such as app_packet. Index 0
	 * is the public chat, and indexes 1 to 3 line up with the team id constants below.
	 */
	public static final String[] teamNames = { Common.context.getString(R.string.public_chat),
			Common.context.getString(R.string.team_instict),
			Common.context.getString(R.string.team_mystic),
			Common.context.getString(R.string.team_valor) };

	/**
	 * Uses the same indexing as teamNames; slot 0 holds 0 instead of a color resource.
	 */
	public static final Integer[] teamColors = { 0, R.color.yellow, R.color.blue, R.color.red };

	public static final int team_instict_id = 1;
	public static final int team_mystic_id = 2;
	public static final int team_valor_id = 3;

	/**
	 * Four entries, one per teamNames slot, matching the first four of avatarDefaultIds.
	 */
	public static final int[] avatarTeamDefaultIds = { R.drawable.avatar_01,
			R.drawable.avatar_02, R.drawable.avatar_03, R.drawable.avatar_05 };

	public static final int[] avatarDefaultIds = { R.drawable.avatar_01,
			R.drawable.avatar_02, R.drawable.avatar_03, R.drawable.avatar_05,
			R.drawable.avatar_00, R.drawable.avatar_04, R.drawable.avatar_06,
			R.drawable.avatar_07, R.drawable.avatar_08 };

	public static final int notification_comment = 0;
	public static final int notification_reply = 1;
	public static final int notification_have_post_nearby = 2;

	public static final int type_upload_avatar = 0;
	public static final int type_upload_photo = 1;

	public static final int app_state_updating_complete = 3;
	public static final int app_state_connected_network  = 1;
	public static final int app_state_wait_network = 0;
	public static final int app_state_connecting = 1;
	public static final int app_state_updating = 2;

	public static final int purpose_handler_packet = 0;
	public static final int purpose_user_info_for_viewing = 1;

	/**
	 * Host and port kept separately from base_url, which is used for HTTP.
	 */
	public static final String slave_server_ip = "chat-host.example";
	public static final int slave_server_port = 5959;

	public static String app_name = "Pokemon GO Chat!";
	public static int appVersion = 31;

	public static String app_packet = "com.bralerex.go.chat";

	public static int phone_lenght_min = 7;
	/**
	 * 5 * 60 evaluates to 300.
	 */
	public static int time_sms_wait = 5 * 60;
	public static String gcm_default_sender_id = "YOUR_GCM_SENDER_ID";
	public static String base_url = "http://chat-host.example/";

	/**
	 * url_support equals base_url itself; the others append a path such as "stickers/".
	 */
	public static String url_upload_file = base_url + "upload_controller.php";
	public static String url_terms_and_coditions = base_url + "license.html";
	public static String url_sticker_base = base_url + "stickers/";
	public static String url_support = base_url;

	public static String url_pokemon_base = "https://img.pokemondb.net/artwork/";

	public static String asset_pokemon_url = "file:///android_asset/";
	public static String asset_pokemon_path = "pokemons-white-bg/";
	public static String asset_pokemon_png_path = "pokemons/";

	/**
	 * Subfolder names passed to Utils.getAppSubDirectory: the picture one receives compressed
	 * bitmaps and the file one receives downloads.
	 */
	public static final String folder_picture_tmp = ".picture_tmp";
	public static final String folder_file_tmp = ".file_tmp";

	/**
	 * Preference keys carry the package name and an underscore; for example, pref_login is
	 * "com.bralerex.go.chat_login". Changing app_packet renames every key except
	 * pref_scan_phonebook, so earlier stored values would no longer be read.
	 */
	public static String pref_app = app_packet + "_";
	public static String pref_dial_code = pref_app + "dialcode";
	public static String pref_phone = pref_app + "phone";
	public static String pref_username = pref_app + "username";
	public static String pref_name = pref_app + "name";
	public static String pref_team_id = pref_app + "team_id";
	public static String pref_user_id = pref_app + "userId";
	public static String pref_token = pref_app + "token";
	public static String pref_scan_phonebook = "scan_phonebook";
	public static String pref_session_id = pref_app + "session_id";
	public static String pref_chat_top_offset = pref_app + "chat_top_offset";
	public static String pref_gcm_register = pref_app + "gcm_register";
	public static String pref_gcm_register_id = pref_app + "gcm_register_id";
	public static String pref_login = pref_app + "login";
	public static String pref_last_sync_conversation = pref_app + "last_sync_conversation";
	public static String pref_lat = pref_app + "lat";
	public static String pref_lng = pref_app + "lng";
	public static String pref_score = pref_app + "score";
	public static String pref_rank = pref_app + "rank";
	public static String pref_selected_pokemon = pref_app + "selected_pokemon";
	public static String pref_radius = pref_app + "radius";
}
