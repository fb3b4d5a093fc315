/*
 * Keeps two singleton maps keyed by request id, one for running UploadFileToServer tasks and one
 * for UploadFileListener callbacks, so a finished upload can be matched to its listener.
 */
package com.bralerex.manager;

import com.bralerex.common.UploadFileToServer;
import com.bralerex.listener.UploadFileListener;

import java.util.HashMap;
import java.util.Map;

public class UploadFileManager {
    private Map<Long, UploadFileToServer> mapProcess = new HashMap<Long, UploadFileToServer>();
    /**
     * The two maps are independent: removing a process leaves its listener registered until
     * removeListener is called for the same reqId.
     */
    private Map<Long, UploadFileListener> mapListener = new HashMap<Long, UploadFileListener>();

    public static UploadFileManager getInstance() {
        return UploadFileManagerHolder.INSTANCE;
    }

    public void addProcess(long reqId, UploadFileToServer uploadFileToServer) {
        mapProcess.put(reqId, uploadFileToServer);
    }

    public UploadFileToServer getProcess(long reqId) {
        return mapProcess.get(reqId);
    }

    public void removeProcess(long reqId) {
        mapProcess.remove(reqId);
    }

    public void addListener(long reqId, UploadFileListener uploadFileListener) {
        mapListener.put(reqId, uploadFileListener);
    }

    public UploadFileListener getListener(long reqId) {
        return mapListener.get(reqId);
    }

    public void removeListener(long reqId) {
        mapListener.remove(reqId);
    }

    private static class UploadFileManagerHolder {
        private static final UploadFileManager INSTANCE = new UploadFileManager();
    }
}
