/*
 * Uploads one local file to Constant.url_upload_file as a multipart POST on a background
 * AsyncTask, reports progress and outcome through NotifySerivce, and on success completes whatever
 * waited for the upload. The constructor fixes the path, id and kind; a start method stores what
 * to finish, registers the task with UploadFileManager under msgId and runs it on the shared
 * thread-pool executor. doInBackground returns the reply body only for status 200, and
 * onPostExecute turns it into a URL and, by the original kind, sends the photo or file message,
 * sends the post, or hands the URL to a listener. stop() aborts the request and unregisters the
 * task.
 */
package com.bralerex.common;

import android.os.AsyncTask;

import com.bralerex.listener.UploadFileListener;
import com.bralerex.manager.MessageManager;
import com.bralerex.manager.UploadFileManager;
import com.bralerex.model.Message;
import com.bralerex.model.Post;

import java.io.File;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class UploadFileToServer extends AsyncTask<Void, Integer, String> {

    public static final int TYPE_UPLOAD_AVATAR = 0;
    public static final int TYPE_UPLOAD_PHOTO = 1;
    public static final int TYPE_UPLOAD_FILE = 2;
    /**
     * A photo for a post: the server receives it as TYPE_UPLOAD_PHOTO, but it keeps its own kind
     * for notifications and for the branch in onPostExecute.
     */
    public static final int TYPE_UPLOAD_PHOTO_POST = 3;
    private Message message;
    private Post post;
    private String path;
    private long msgId;
    private HttpClient httpClient;
    private HttpPost httpPost;
    private UploadFileListener uploadFileListener;

    private int type;
    /**
     * Last reported percentage; changed only when a progress notice is sent, and passed along in
     * the final notification.
     */
    public int progress = 0;
    /**
     * Length in bytes of the whole multipart body, set before the request runs; the progress
     * callback divides by it.
     */
    public long totalSize = 0;
    private int typeUpload;

    public UploadFileToServer(long msgId, String path, int type) {
        this.path = path;
        this.msgId = msgId;
        this.type = type;

        // Example: type 3 leaves this.type at 3 but sets typeUpload to 1, so the server sees a
        // plain photo upload.
        typeUpload = type;
        if (type == TYPE_UPLOAD_PHOTO_POST) {
            typeUpload = TYPE_UPLOAD_PHOTO;
        }
    }

    public void startUploadPhotoPost(Post post) {
        Utils.log("UploadFileListener: path=" + path);
        this.post = post;
        // The task is registered under msgId before it runs; stop() is what removes it.
        UploadFileManager.getInstance().addProcess(msgId, this);
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void startUploadForChatting(Message message) {
        Utils.log("UploadFileListener: path=" + path);
        this.message = message;
        UploadFileManager.getInstance().addProcess(msgId, this);
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void start(UploadFileListener uploadFileListener) {
        Utils.log("UploadFileListener: path=" + path);
        UploadFileManager.getInstance().addProcess(msgId, this);
        // Only this start path sets a listener; chat and post uploads finish through their stored
        // Message or Post instead.
        this.uploadFileListener = uploadFileListener;
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void stop() {
        Utils.log("UploadFileToServer:stop ");
        // Aborting makes a running execute in doInBackground throw, so it returns null and
        // onPostExecute reports a failure.
        if (httpPost != null) {
            httpPost.abort();
            httpPost = null;
        }
        if (httpClient != null) {
            httpClient.getConnectionManager().shutdown();
            httpClient = null;
        }
        UploadFileManager.getInstance().removeProcess(msgId);
    }

    @Override
    protected String doInBackground(Void... arg0) {
        try {
            httpClient = new DefaultHttpClient();
            httpPost = new HttpPost(Constant.url_upload_file);
            CusMultiPartEntity entity = new CusMultiPartEntity(new CusMultiPartEntity.ProgressListener() {

                @Override
                public void transferred(long num) {
                    // Example: 500 of 2000 bytes gives 25; with progress at 25 the next notice
                    // comes only at 29 or more, since the gain must exceed 3. Each notice has
                    // status 0 and no URL.
                    int newProgress = (int) ((((float) num) / totalSize) * 100);
                    if (newProgress - progress > 3) {
                        progress = newProgress;
                        Utils.log("progress=" + progress);
                        NotifySerivce.notifyUploadFile(type, msgId, 0, progress, null);
                    }
                }
            });

            File file = new File(path);
            entity.addPart("file", new FileBody(file));
            entity.addPart("type", new StringBody(typeUpload + "", ContentType.TEXT_PLAIN));
            // file_id joins the user id and msgId with an underscore, so user 12 and msgId 345
            // give "12_345".
            entity.addPart("file_id", new StringBody(Common.userId + "_" + msgId, ContentType.TEXT_PLAIN));
            // Read after all three parts are added, so the total covers the whole body whose bytes
            // the listener counts.
            totalSize = entity.getContentLength();

            httpPost.setEntity(entity);
            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity httpEntity = response.getEntity();

            int statusCode = response.getStatusLine().getStatusCode();
            Utils.log("UploadFileToServer: statusCode=" + statusCode);
            // Any other status falls through and the method returns null.
            if (statusCode == 200) {
                String result = EntityUtils.toString(httpEntity);
                Utils.log("UploadFileToServer: result=" + result);
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes this upload's connections, whether the body was read or not.
            HttpClient client = httpClient;
            // Tests a local copy of the field, so the check and the shutdown use the same client
            // even if stop() clears httpClient meanwhile.
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            // A null result (an error, or a status other than 200) is a failed upload, sent as
            // status 2 like a reply with r other than 0.
            if (result == null) {
                NotifySerivce.notifyUploadFile(type, msgId, 2, progress, null);
                return;
            }
            JSONObject obResult = new JSONObject(result);
            // r equal to 0 marks success; the reply's url is relative and gets Constant.base_url
            // prefixed. The listener gets it first, then a status 1 notification carries it.
            if (obResult.getInt("r") == 0) {
                String url = Constant.base_url + obResult.getString("url");
                Utils.log("onUploadFileComplete: url=" + url);
                if (uploadFileListener != null) {
                    uploadFileListener.onUploadFileComplete(url);
                }

                NotifySerivce.notifyUploadFile(type, msgId, 1, progress, url);
                // Branches on the original type, so a post photo (type 3) reaches the last branch
                // although the server saw type 1; an avatar upload gets only the listener and the
                // notification.
                if (type == TYPE_UPLOAD_PHOTO) {
                    if (message != null) {
                        message.setUrl(url);
                        // Messages with conType 2 go to MessageManager instead of being updated in
                        // the database. Both come before the send, so the sent report finds them.
                        if (message.getConType() != Constant.chat_public) {
                            Common.db.updateMessage(message);
                        } else {
                            MessageManager.getInstance().addMessage(message);
                        }
                        SendPacketUtils.sendPhotoMessage(message.getTo(), message.getMsgId(), message.getText(), message.getConType(), message.getWidth(),
                                message.getHeight(), url);
                    }
                } else if (type == TYPE_UPLOAD_FILE) {
                    if (message != null) {
                        message.setUrl(url);
                        if (message.getConType() != Constant.chat_public) {
                            Common.db.updateMessage(message);
                        } else {
                            MessageManager.getInstance().addMessage(message);
                        }
                        SendPacketUtils.sendFileMessage(message.getTo(), message.getMsgId(), message.getText(), message.getConType(), url);
                    }
                } else if (type == TYPE_UPLOAD_PHOTO_POST) {
                    if (post != null) {
                        post.setUrl(url);
                        SendPacketUtils.pokemonNewPost(post);
                    }
                }
            } else {
                // Any r other than 0 counts as a failed upload, with status 2 and no URL.
                NotifySerivce.notifyUploadFile(type, msgId, 2, progress, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
