/*
 * Single-method callback invoked with a String argument when a download completes.
 */
package com.bralerex.listener;

public interface DownloadFileListener {
    void onDownloadFileComplete(String srcFileEncrypted);
}
