/*
 * Stores every setting as a name and value pair in one settings table. Because the name is the
 * primary key, put overwrites an existing row. getUser and saveUser map User fields onto fixed
 * names, saveGameList keeps the server's list and recomputes the installed subset, and each
 * creative's view count lives under view_count. plus its key. Every read goes through get and
 * every write through put, each opening the database through SQLiteOpenHelper.
 */
package com.obvilor.noodlenews.common;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.obvilor.noodlenews.promotion.Creative;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keeps the user, the server's game list, the advertising info and each creative's view count as
 * named values in one table.
 */
public class Database extends SQLiteOpenHelper {

    private final Context context;

    public Database(Context context) {
        super(context, "noodlenews.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE settings (name TEXT PRIMARY KEY, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public User getUser() {
        User user = new User();
        user.uuid = get("uuid");
        user.supportIdentifier = get("support_id");
        String lastView = get("last_view");
        // No stored time gives 0.
        user.lastViewSecondsSinceEpoch = lastView != null ? Long.parseLong(lastView) : 0L;
        String games = get("games");
        // The stored list is filtered again on every read, so a game uninstalled since it was
        // saved is dropped.
        user.games = installedGames(games != null ? TextUtils.split(games, ",") : new String[0]);
        return user;
    }

    /**
     * Games and advertising info are not written here; saveGameList and setAdvertisingInfo store
     * them.
     */
    public void saveUser(User user) {
        put("uuid", user.uuid);
        put("support_id", user.supportIdentifier);
        put("last_view", String.valueOf(user.lastViewSecondsSinceEpoch));
    }

    /**
     * Stores the server's game list and keeps the installed ones among them in the user's games.
     */
    public void saveGameList(Set<String> games, User user) {
        // A set holding packages a.b and c.d is stored as a.b,c.d, in the set's iteration order.
        put("games", TextUtils.join(",", games));
        user.games = installedGames(games.toArray(new String[0]));
    }

    public int getViewCount(Creative creative) {
        String count = get("view_count." + creative.key);
        return count != null ? Integer.parseInt(count) : 0;
    }

    public void incrementViewCount(Creative creative) {
        // Reads the stored count instead of the field, then updates both. For key 12_3 with a
        // stored 4, both become 5.
        creative.viewCount = getViewCount(creative) + 1;
        put("view_count." + creative.key, String.valueOf(creative.viewCount));
    }

    public void eraseViewCount(Creative creative) {
        // Deleting the row makes getViewCount fall back to 0.
        getWritableDatabase().delete("settings", "name = ?", new String[]{"view_count." + creative.key});
        creative.viewCount = 0;
    }

    public void setAdvertisingInfo(AdInfoData adInfo) {
        put("advertising_id", adInfo.getId());
        put("advertising_limit_tracking", String.valueOf(adInfo.isLimitAdTrackingEnabled()));
    }

    /**
     * The stored advertising info, with an empty id when none has been stored.
     */
    public AdInfoData getAdvertisingInfo() {
        // An absent flag parses as false.
        return new AdInfoData(get("advertising_id"), Boolean.parseBoolean(get("advertising_limit_tracking")));
    }

    private Set<String> installedGames(String[] games) {
        Set<String> installed = new LinkedHashSet<>();
        // Each name is checked with the package manager. A duplicate collapses in the set, and the
        // input order is kept.
        for (String game : games) {
            try {
                context.getPackageManager().getPackageInfo(game, 0);
                installed.add(game);
            } catch (PackageManager.NameNotFoundException notInstalled) {
                // Only installed games are reported.
            }
        }
        return installed;
    }

    private String get(String name) {
        try (Cursor cursor = getReadableDatabase().query("settings", new String[]{"value"}, "name = ?",
                new String[]{name}, null, null, null)) {
            // Null when no row has this name.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    private void put(String name, String value) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);
        getWritableDatabase().insertWithOnConflict("settings", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static class AdInfoData {

        private final String id;
        private final boolean limitAdTrackingEnabled;

        public AdInfoData(AdvertisingIdClient.Info info) {
            this(info.getId(), info.isLimitAdTrackingEnabled());
        }

        AdInfoData(String id, boolean limitAdTrackingEnabled) {
            this.id = id != null ? id : "";
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
