/*
 * Keeps a process-wide, thread-safe map of AppNotification objects, reached through a lazily
 * created holder-class singleton.
 */
package com.bralerex.manager;

import com.bralerex.model.AppNotification;

import java.util.concurrent.ConcurrentHashMap;

public class AppNotificationManager {
    private ConcurrentHashMap<Long, AppNotification> notifications = new ConcurrentHashMap<>();

    public static AppNotificationManager getInstance() {
        return AppNotificationManagerHolder.INSTANCE;
    }

    public AppNotification getNotification(long commentId) {
        return notifications.get(commentId);
    }

    public void addNotification(AppNotification notification) {
        // Entries are keyed by commentId, so a second notification with the same commentId
        // replaces the first, and getNotification must be given that comment id.
        notifications.put(notification.getCommentId(), notification);
    }

    public void clearAll() {
        notifications.clear();
    }

    private static class AppNotificationManagerHolder {
        private static final AppNotificationManager INSTANCE = new AppNotificationManager();
    }
}
