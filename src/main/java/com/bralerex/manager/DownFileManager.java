/*
 * Tracks running DownloadFileFromServer tasks by message id in a singleton so a task can be found
 * and removed later.
 */
package com.bralerex.manager;

import com.bralerex.common.DownloadFileFromServer;

import java.util.HashMap;
import java.util.Map;

public class DownFileManager {
    /**
     * A plain HashMap, unlike the ConcurrentHashMap used by the comment and contact managers, so
     * it has no built-in synchronization for concurrent callers.
     */
    private Map<Long, DownloadFileFromServer> mapProcess = new HashMap<Long, DownloadFileFromServer>();

    public static DownFileManager getInstance() {
        return DownFileManagerHolder.INSTANCE;
    }

    public void addProcess(long msgId, DownloadFileFromServer downloadFileFromServer) {
        mapProcess.put(msgId, downloadFileFromServer);
    }

    public DownloadFileFromServer getProcess(long msgId) {
        return mapProcess.get(msgId);
    }

    public void removeProcess(long msgId) {
        mapProcess.remove(msgId);
    }

    private static class DownFileManagerHolder {
        private static final DownFileManager INSTANCE = new DownFileManager();
    }
}
