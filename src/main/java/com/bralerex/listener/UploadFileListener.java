/*
 * Single-method callback that receives the server response string when an upload completes.
 */
package com.bralerex.listener;

public interface UploadFileListener {
    void onUploadFileComplete(String response);
}
