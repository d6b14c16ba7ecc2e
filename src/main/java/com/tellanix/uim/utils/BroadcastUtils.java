/*
 * Sends app-wide broadcasts through the application context for restart, returning to the chat
 * list, entering a room and unread-badge changes. It also asks the media scanner to index a file.
 * Badge state is a static count shared by all calls in the process.
 */
package com.tellanix.uim.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.tellanix.uim.App;
import com.tellanix.uim.manager.realm.RealmManager;

import me.leolin.shortcutbadger.ShortcutBadger;

import java.io.File;

public class BroadcastUtils {
    /**
     * Last unread count that was broadcast; starts at 0.
     */
    private static int badgeCount;

    public static void broadcastRestart() {
        Log.i("BroadcastUtils", "restartActivity");
        Intent i = new Intent("ACTION_RESTART");
        App.shared().getApplicationContext().sendBroadcast(i);
    }

    public static void broadcastChatListReturn() {
        Intent i = new Intent("BROADCAST_RETURN_CHATLIST");
        App.shared().getApplicationContext().sendBroadcast(i);
    }

    public static void broadcastEnterRoom(String customContent) {
        Log.i("BroadcastUtils", "enterRoomAction roomID= " + customContent);
        Intent i = new Intent("ACTION_NOTIFICATIONcom.tellanix.uim");
        i.putExtra("roomID", customContent);
        App.shared().getApplicationContext().sendBroadcast(i);
    }

    public static void broadcastBadgeCount() {
        int code = refreshBadgeCount(App.shared().getApplicationContext());
        // Only a change is broadcast, so a first call with zero unread sends nothing because the
        // count starts at 0.
        if (badgeCount == code)
            return;
        badgeCount = code;
        Intent i = new Intent("ACTION_BADGEcom.tellanix.uim");
        i.putExtra("KEY_BADGE", badgeCount);
        App.shared().getApplicationContext().sendBroadcast(i);
        Log.i("BroadcastUtils", "setChatBadges(), latestChatBadgeCount= " + badgeCount);
    }

    /**
     * Sets the launcher badge capped at 999 but returns the uncapped count, so 1500 unread shows
     * 999 while the broadcast carries 1500.
     */
    public static int refreshBadgeCount(Context context) {
        int unreadMessageCount = RealmManager.getUnreadMessageCount();

        int count = 999;
        count = Math.min(unreadMessageCount, count);
        ShortcutBadger.applyCount(context, count);

        return unreadMessageCount;
    }

    public static void scanMediaFile(String path) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File file = new File(path);
        // A missing path sends nothing and reports nothing.
        if (file.exists()) {
            Uri uri = Uri.fromFile(file);
            intent.setData(uri);
            App.shared().getApplicationContext().sendBroadcast(intent);
        }
    }
}
