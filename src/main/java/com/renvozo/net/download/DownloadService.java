/*
 * Runs file downloads in a background service, one worker thread per notification id, each saving
 * a URL to a file while a notification shows its progress. startDownload packs a request into an
 * intent; onStartCommand builds a DownloadThread, stores it in downloadThreads under that id and
 * starts it. The worker posts numbered messages to its handler, which updates the notification,
 * calls the optional DownloadListener and broadcasts coded messages to every Messenger registered
 * through the bound IncomingHandler. Notification buttons come back to onStartCommand as
 * "id:action" keys that pause, resume or cancel the matching thread, and a resume swaps in a new
 * thread that reuses the old notification.
 */
package com.renvozo.net.download;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.renvozo.http.core.HttpClient;
import com.renvozo.http.core.HttpRequest;
import com.renvozo.http.core.callback.FileDownloadCallback;
import com.renvozo.gridpuzzle.R;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.util.Debug.Debug;
import com.renvozo.library.util.file.FileUtils;
import com.renvozo.mtxx.util.BitmapUtils;
import com.renvozo.net.DownloadMessage;
import com.renvozo.net.FileNameUtil;
import com.renvozo.net.NetworkHelper;
import com.renvozo.net.ResourceUtil;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloadService extends Service {
    /**
     * Each accepted startDownload call takes the current value and then advances it, so ids run
     * 6000, 6001, and so on. They serve as notification ids, downloadThreads keys and action-key
     * prefixes. Being static, the counter starts again at 6000 in a new process.
     */
    private static int nextNotificationId = 6000;

    /**
     * Binder handed out by onBind. Clients send what 1 to register their replyTo Messenger for
     * broadcasts and what 2 to unregister it.
     */
    private final Messenger messenger = new Messenger(new IncomingHandler());

    /**
     * Fallback name used when neither the response headers nor the URL yield one. It is also the
     * placeholder name a new thread holds until run resolves the real one.
     */
    private String defaultFileName = "示例应用下载文件.file";

    /**
     * Live threads keyed by notification id. cancel removes an entry, and toggleDownload replaces
     * it on resume, so action intents always reach the newest thread for an id.
     */
    private SparseArray<DownloadThread> downloadThreads = new SparseArray<DownloadThread>();
    /**
     * Overwritten by every start command that carries a URL; each thread copies it at
     * construction, so a later start does not affect running threads.
     */
    private String downloadPath;

    /**
     * Returns -1 and starts nothing when there is no connection; otherwise it returns the id later
     * used in broadcasts and action keys. The listener class is instantiated by name inside the
     * service with newInstance, so it needs an accessible no-argument constructor. An abstract
     * class passes the check below but fails there, and the download then runs with no listener.
     */
    public static int startDownload(Context context, String url, String filePath, boolean overwrite,
            MessengerProvider messengerProvider, Class<? extends DownloadListener> clazz) {
        if (!isNetworkConnected(context)) {
            // In landscape the custom toast view, centred vertically near the right edge, is used;
            // in portrait a standard toast is shown.
            if (isLandscape(context)) {
                showToast(
                        context,
                        context.getResources().getString(
                                R.string.meitu_netlib_network_disabled));
            } else {
                Toast.makeText(
                        context.getApplicationContext(),
                        context.getResources().getString(
                                R.string.meitu_netlib_network_disabled),
                        Toast.LENGTH_SHORT).show();
            }
            return -1;
        }

        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("url", url);
        // The id is read here and the same value is returned by the post-increment at the end, so
        // the intent and the caller agree on it.
        intent.putExtra("notificationId", nextNotificationId);
        intent.putExtra("downloadPath", filePath);
        intent.putExtra("extra_overwrite", overwrite);
        if (messengerProvider != null) {
            // A Messenger is Parcelable, so it can travel in the intent; onStartCommand uses it to
            // send the client a 60001 acknowledgement.
            intent.putExtra("extra_messager", messengerProvider.getMessenger());
        }
        if (clazz != null) {
            if (clazz.isInterface()) {
                throw new IllegalArgumentException(
                        "OnDownloadProcessListener参数不能被实例化，请检查是否实现接口方法");
            }
            intent.putExtra("processListenerClassName", clazz.getName());
        }
        context.startService(intent);

        return nextNotificationId++;
    }

    /**
     * 从远程获取文件名
     */
    public static String getRemoteFileName(String downloadUrl) {
        if (TextUtils.isEmpty(downloadUrl)) {
            return null;
        }

        String fileName = "";
        HttpURLConnection conn = null;
        try {
            URL url = new URL(downloadUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.connect();
            // Reading the response code makes the request complete, so the headers and the final
            // URL are available; the code itself is not used.
            conn.getResponseCode();
            URL netURL = conn.getURL();
            String contentDisposition = conn.getHeaderField("Content-Disposition");

            if (!TextUtils.isEmpty(contentDisposition)) {
                // The leading greedy .* matches the last "filename=". The group keeps the value up
                // to the next ';', and the header is lowercased first. Example: attachment;
                // filename="App.apk"; size=10 gives app.apk after quote removal.
                String regString = ".*filename=([^;]*)";
                Pattern p = Pattern.compile(regString);
                Matcher m = p.matcher(contentDisposition.toLowerCase());

                if (m.find()) {
                    fileName = m.group(1);

                    if (!TextUtils.isEmpty(fileName) && fileName.contains("\"")) {
                        fileName = fileName.replace("\"", "");
                    }
                    // Keeps only the last path element, so the header value adds no directory
                    // levels when the name is later joined to the download directory.
                    fileName = baseFileName(fileName);
                }
            } else {
                if (url != null) {
                    fileName = URLUtil.guessFileName(netURL.toString(), null, null);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return fileName;
    }

    /**
     * 去掉文件名中的目录部分
     */
    private static String baseFileName(String name) {
        if (TextUtils.isEmpty(name)) {
            return name;
        }
        // With no separator both searches give -1, so index + 1 is 0 and the whole name is kept.
        int index = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        String base = name.substring(index + 1);
        if (".".equals(base.trim()) || "..".equals(base.trim())) {
            return "";
        }
        return base;
    }

    /**
     * A path that is empty or looks like a directory gets a name from the response headers, then
     * from the URL, then from defaultFileName, in that order, and FileNameUtil.resolve combines it
     * with the path. A path that looks like a file keeps its last element. Example: a missing
     * "/sdcard/dl/app.apk" has a dot in its name, so it is not treated as a directory, and the
     * result is "app.apk". The first branch does network I/O.
     */
    private String resolveFileName(String filePath, String url) {
        String fileName = null;

        if (TextUtils.isEmpty(filePath) || isDirectoryPath(filePath)) {
            String name = getRemoteFileName(url);
            if (TextUtils.isEmpty(name)) {
                // Falls back to guessing from the URL as given, without following redirects.
                name = URLUtil.guessFileName(url, null, null);
            }
            if (TextUtils.isEmpty(name)) {
                name = defaultFileName;
            }
            fileName = FileNameUtil.resolve(filePath, name);
        } else {
            File file = new File(filePath);
            fileName = file.getName();
        }

        return fileName;
    }

    /**
     * 暂停或继续下载
     */
    private void pauseOrContinueDownload(int notificationId) {
        DownloadThread thread = downloadThreads.get(notificationId);
        Log.d("NetLib_DownloadService", "downloadThread: " + thread.getName());
        thread.toggleDownload();
    }

    /**
     * Set in onCreate and shared by every thread's handler to post, update and cancel
     * notifications.
     */
    private NotificationManager notificationManager;

    /**
     * Read and written on the service's main thread only: by IncomingHandler and by
     * broadcastMessage, which the threads' handlers call. Registering the same Messenger twice
     * adds two entries.
     */
    private final ArrayList<Messenger> messengers = new ArrayList<Messenger>();

    // Handler of incoming messages from clients.
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    messengers.add(msg.replyTo);
                    break;
                case 2:
                    messengers.remove(msg.replyTo);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Sends one message to each registered client. The codes used are 30001 start, 30002 failure,
     * 30003 progress with the percent in arg1 and arg2, 30004 complete, 30005 cancel and 30007
     * resume. Each code except progress and failure also carries a DownloadMessage bundle.
     */
    private void broadcastMessage(Message msg) {
        for (int i = messengers.size() - 1; i >= 0; i--) {
            try {
                messengers.get(i).send(msg);
            } catch (RemoteException e) {
                // The client is dead. Remove it from the list; we are going
                // through the list from back to front so this is safe to do
                // inside the loop.
                messengers.remove(i);
            }
        }
    }

    /**
     * 下载状态枚举
     */
    public static enum DownloadState {
        /**
         * 未开始下载
         */
        UNSTART,
        /**
         * 下载失败
         */
        FAILURE,
        /**
         * 下载成功
         */
        SUCCESS,
        /**
         * 正在下载中
         */
        DOWNLOADING,
        /**
         * 暂停
         */
        PAUSED,
    }

    /**
     * Carries byte counts from the worker thread to the handler in msg.obj. The final message sets
     * state to SUCCESS, but handleProgress reads only the two counts.
     */
    class DownloadProgress {
        public long totalBytes;

        public long downloadedBytes;

        public DownloadState state = DownloadState.UNSTART;

        public DownloadProgress(long total, long downloaded) {
            totalBytes = total;
            downloadedBytes = downloaded;
        }
    }

    /**
     * One download attempt for one id. A pause cancels its request, and a resume builds a new
     * DownloadThread, because a Java Thread cannot be started twice. run sets fileName and
     * filePath before it posts any message, so handler code on the main thread sees them already
     * filled in.
     */
    class DownloadThread extends Thread {
        /**
         * Assigned in run just before execute; toggleDownload and cancel cancel it from the main
         * thread, and it stays null until run reaches that point.
         */
        private HttpRequest request;

        private String url;

        private String downloadDir;

        private String fileName = "示例应用下载文件.file";

        /**
         * The full target path, computed in run; downloads are written to this path plus "_temp"
         * and moved here on completion.
         */
        private String filePath;

        /**
         * Sent as a FILE-TYPE request header when non-null. It comes from the "extra_file_type"
         * extra, which startDownload does not set.
         */
        private String fileType = null; // 下载的文件类型

        private boolean overwrite = false;

        private DownloadListener listener;

        private int notificationId;

        /**
         * True exactly when the thread is built with an existing notification, which
         * toggleDownload passes on a resume. A resumed thread skips name resolution, keeps the
         * temp file, skips the already-downloaded check and broadcasts 30007 instead of calling
         * onStart.
         */
        private boolean isResume;

        private Notification notification = null;

        private PendingIntent completeIntent;

        public DownloadThread(int notificationId, Notification notification, String url, String downloadDir,
                String fileName, String fileType, boolean overwrite, DownloadListener listener) {
            // onStartCommand returns before construction when the URL is empty, so this throw is
            // reached only by other callers.
            if (TextUtils.isEmpty(url)) {
                throw new IllegalArgumentException("url不能为空");
            }

            this.url = url;
            this.downloadDir = downloadDir;
            this.fileName = fileName;
            this.fileType = fileType;
            this.overwrite = overwrite;
            this.listener = listener;
            this.notificationId = notificationId;
            this.notification = notification;
            this.isResume = notification != null;
        }

        /**
         * Latest counts copied from each progress message in handleProgress.
         */
        long downloadedBytes = 0, totalBytes = 0;

        /**
         * Together with lastProgress it gives the speed estimate. Both start at zero in every new
         * thread, including a resumed one, so the first update after a resume shows no remaining
         * time.
         */
        private long lastUpdateTime = 0;

        private int lastProgress;

        /**
         * The worker's onStart callback writes 0, while failure and pause on the main thread write
         * 1. toggleDownload treats every value other than 1 as running, including -1.
         */
        private int downloadState = -1; // -1:未下载或者下载失败；0：正在下载；1：停止下载

        /**
         * new Handler() binds to the looper of the thread that constructs the DownloadThread. That
         * is onStartCommand or toggleDownload, both on the service's main thread, so every handle
         * method below runs there and not on the worker. Codes: 2 start, 3 failure with the
         * response code in arg1, 4 invalid path, 5 progress, 6 cancel.
         */
        public Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {
                    case 2:
                        handleStart(msg);
                        break;

                    case 3:
                        handleFailure(msg);
                        break;

                    case 4:
                        handlePathInvalid(msg);
                        break;

                    case 5:
                        handleProgress(msg);
                        break;

                    case 6:
                        handleCancel(msg);
                        break;
                }
            }
        };

        // 创建对应的通知栏
        private Notification buildNotification(String remoteTitle, boolean showActionButton,
                int notificationId, int progress) {
            Context context = getApplicationContext();
            Notification n = new Notification(android.R.drawable.stat_sys_download,
                    getResources().getString(R.string.meitu_netlib_service_started),
                    System.currentTimeMillis());
            RemoteViews contentView = new RemoteViews(context.getPackageName(),
                    R.layout.meitu_netlib_download_notification);
            contentView.setProgressBar(R.id.progress_bar, 100, progress, false);
            contentView.setTextViewText(R.id.tv_progress,
                    getResources().getString(R.string.noti_has_downloaded) + progress + "%");
            contentView.setTextViewText(R.id.tv_title, context.getResources().getString(
                    R.string.meitu_netlib_notification_prefix)
                    + remoteTitle);
            n.contentView = contentView;
            Intent intent = new Intent();
            n.contentIntent = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            if (showActionButton) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                    n.flags = Notification.FLAG_ONGOING_EVENT;
                }

                // createActionIntent uses the key's hash as the request code. PendingIntents that
                // differ only in extras would otherwise be treated as one, and FLAG_UPDATE_CURRENT
                // would overwrite the key of another download or action.
                PendingIntent actionIntentContinue = createActionIntent(
                        DownloadService.this.getApplicationContext(),
                        buildMessageKey(notificationId, "continue"));
                contentView.setOnClickPendingIntent(R.id.btn_continue, actionIntentContinue);
                contentView.setViewVisibility(R.id.btn_continue, View.VISIBLE);

                PendingIntent actionIntentCancel = createActionIntent(
                        DownloadService.this.getApplicationContext(),
                        buildMessageKey(notificationId, "cancel"));
                contentView.setViewVisibility(R.id.btn_cancel, View.VISIBLE);
                contentView.setOnClickPendingIntent(R.id.btn_cancel, actionIntentCancel);

                // showNotification also resets the continue button to the pause icon, since a new
                // download starts out running.
                showNotification(n, notificationId);
            } else {
                n.flags = Notification.FLAG_AUTO_CANCEL;
                contentView.setViewVisibility(R.id.btn_continue, View.GONE);
                contentView.setViewVisibility(R.id.btn_cancel, View.GONE);
            }

            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                hideButtonsForOldApi(contentView);
            }
            return n;

        }

        // 构造剩余时间
        private String buildRemainingText(int progress, float percentPerMs) {
            String remain = "";
            String minuteUnit = getApplicationContext().getResources()
                    .getString(R.string.noti_minute);
            String secondUnit = getApplicationContext().getResources()
                    .getString(R.string.noti_second);
            String remainLabel = getApplicationContext().getResources()
                    .getString(R.string.noti_remain);
            if (percentPerMs == 0) {
                remain = "";
            } else {
                // percentPerMs is in percent per millisecond, as handleProgress computes it, so
                // leftTime is in milliseconds. Example: progress 40 at 0.002 gives 60 / 0.002 =
                // 30000 ms, which is under a minute, so the text shows 30 seconds.
                long leftTime = (long) ((100 - progress) / percentPerMs);
                // 剩余多少时间
                int leftMinutes = (int) (leftTime / 1000) / 60;
                if (leftMinutes > 0) {
                    remain = remainLabel + leftMinutes + minuteUnit;
                } else {
                    remain = remainLabel + leftTime / 1000 + secondUnit;
                }
            }
            return remain;

        }

        /**
         * Builds the 0% notification with buttons, posts it and keeps it in the field that
         * handleProgress and updateNotificationState modify. It is called only for a fresh
         * download; a resumed thread inherits the notification.
         */
        private void updateNotification(int notificationId) {
            notification = buildNotification(this.fileName, true,
                    this.notificationId, 0);
        }

        /**
         * Posting always starts with the pause icon, and on SDK 10 or lower the buttons are hidden
         * again.
         */
        private void showNotification(Notification n, final int notificationId) {
            n.contentView.setInt(R.id.btn_continue, "setBackgroundResource",
                    R.drawable.noti_pause);
            hideButtonsForOldApi(n.contentView);
            notificationManager.notify(notificationId, n);
        }

        /**
         * Runs on the main thread for each progress message and for the 100-of-100 success
         * message. It redraws and broadcasts only when the whole percent rises, and it schedules
         * the finish step once 100 is reached.
         */
        private void handleProgress(Message msg) {
            DownloadProgress progress = (DownloadProgress) msg.obj;
            downloadedBytes = progress.downloadedBytes;
            totalBytes = progress.totalBytes;
            if (notification == null || notification.contentView == null) {
                return;
            }

            // Float arithmetic keeps the fraction, so it does not truncate to 0 before the
            // multiplication. Example: 2,500,000 of 10,000,000 bytes gives 0.25 × 100 = 25.
            int newProgress = (int) ((float) downloadedBytes / (float) totalBytes * 100);
            // 每下载1%，更新一次进度条
            if (newProgress % 1 == 0 && newProgress > lastProgress) {
                float percentPerMs = 0;
                if (lastUpdateTime != 0) {
                    // Example: moving from 30 to 40 over 5000 ms gives 10 / 5000 = 0.002 percent
                    // per millisecond.
                    percentPerMs = (newProgress - lastProgress)
                            / (float) (System.currentTimeMillis() - lastUpdateTime);
                }
                lastProgress = newProgress;
                lastUpdateTime = System.currentTimeMillis();

                String remain = buildRemainingText(newProgress, percentPerMs);

                Message msgBroadcast = Message.obtain(null, 30003,
                        newProgress, newProgress);
                broadcastMessage(msgBroadcast); // 向广播观察者广播进度

                updateProgressNotification(newProgress, remain);
                // notifyFinished runs 300 ms later on the main looper, after the 100% progress
                // notification was posted. It then cancels that notification and posts the
                // completion one.
                if (newProgress >= 100) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            notifyFinished();
                        }
                    }, 300L);
                }
            }
        }

        /**
         * 旧版本系统隐藏通知栏按钮
         */
        private void hideButtonsForOldApi(RemoteViews contentView) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                contentView.setViewVisibility(R.id.btn_continue, View.GONE);
                contentView.setViewVisibility(R.id.btn_cancel, View.INVISIBLE);
            }
        }

        /**
         * Builds an ACTION_VIEW intent for the saved file, typed by the MIME type of its
         * extension, and a sound-only auto-cancel "finished" notification that opens it. It then
         * calls the listener, broadcasts 30004 and swaps the notifications. filePath must already
         * hold the final file, which the move in onComplete ensures.
         */
        private void notifyFinished() {
            final String ext = FileNameUtil.getExtension(filePath);
            String fileType = "";
            if (!TextUtils.isEmpty(ext)) {
                MimeTypeMap m = MimeTypeMap.getSingleton();
                // getMimeTypeFromExtension returns null for an unknown extension, and the intent
                // then carries no type.
                fileType = m.getMimeTypeFromExtension(ext);
            }

            File f = new File(filePath);
            Intent i = new Intent(Intent.ACTION_VIEW);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // setFlags replaces all flags, so on this branch NEW_TASK is not added.
                i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri uriForFile = FileProvider.getUriForFile(getApplicationContext(),
                        getPackageName() + ".fileProvider", f);
                i.setDataAndType(uriForFile, fileType);
            } else {
                i.setDataAndType(Uri.fromFile(f), fileType);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            completeIntent = PendingIntent.getActivity(getApplicationContext(), 0, i,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            Notification.Builder builder = new Notification.Builder(DownloadService.this);
            builder.setDefaults(Notification.DEFAULT_SOUND);
            builder.setContentIntent(completeIntent);

            builder.setContentTitle(getString(R.string.download_finished));

            builder.setContentText(fileName);
            notification = builder.getNotification();
            notification.flags = Notification.FLAG_AUTO_CANCEL;

            // When onComplete returns true, the listener takes over presentation and no completion
            // notification is posted.
            boolean interceptable = false;
            if (listener != null) {
                interceptable = listener.onComplete(
                        getApplicationContext(),
                        new DownloadMessage(url, filePath, fileName, 0,
                                notificationId));
            }

            Message msgBroadcast = Message.obtain(null, 30004,
                    0, 0);
            msgBroadcast.setData(new DownloadMessage(url, filePath, fileName,
                    0, notificationId).toBundle());
            broadcastMessage(msgBroadcast); // 向广播观察者广播结果

            // The progress notification is cancelled whatever the listener returns, so an
            // intercepting listener leaves no notification for this id.
            notificationManager.cancel(notificationId);
            if (!interceptable) {
                notificationManager.notify(notificationId, notification);
            }
        }

        /**
         * Reuses the stored RemoteViews and posts the same notification object again;
         * handleProgress has already checked that it is non-null.
         */
        private void updateProgressNotification(int newProgress, String remain) {
            RemoteViews contentView = notification.contentView;
            contentView.setProgressBar(R.id.progress_bar, 100, newProgress, false);
            contentView.setTextViewText(R.id.tv_progress, newProgress + "%");
            contentView.setTextViewText(R.id.noti_remain, remain);
            contentView.setTextViewText(R.id.tv_title,
                    getResources().getString(R.string.meitu_netlib_notification_prefix)
                            + this.fileName);
            Intent intent = new Intent();
            notification.contentIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationManager.notify(this.notificationId, notification);
        }

        /**
         * A fresh download is recorded with NetworkHelper, reported to the listener's onStart and
         * broadcast as 30001. A resumed one is only broadcast as 30007, so the listener sees a
         * single onStart per download.
         */
        private void handleStart(Message msg) {
            if (!isResume) {
                new NetworkHelper()
                        .recordDownload(DownloadService.this, this.url, downloadState);
                if (listener != null) {
                    listener.onStart(
                            getApplicationContext(),
                            new DownloadMessage(url, filePath, fileName, 0,
                                    notificationId));
                }

                Message msgBroadcast = Message.obtain(null,
                        30001, 0, 0);
                msgBroadcast.setData(new DownloadMessage(url, filePath, fileName,
                        0, notificationId).toBundle());
                broadcastMessage(msgBroadcast); // 向广播观察者广播开始的消息

            } else {
                final Message msgBroadcast = Message.obtain(null,
                        30007, 0, 0);
                msgBroadcast.setData(new DownloadMessage(url, filePath, fileName,
                        0, notificationId).toBundle());
                broadcastMessage(msgBroadcast); // 向广播观察者广播继续的消息
            }

        }

        /**
         * The continue button shows the continue icon while paused (state 1) and the pause icon
         * otherwise. The shared notification object is posted again under this thread's id.
         */
        private void updateNotificationState() {
            notification.contentView.setInt(R.id.btn_continue, "setBackgroundResource",
                    downloadState == 1 ? R.drawable.noti_continue : R.drawable.noti_pause);
            notification.contentIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                    new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
            notificationManager.notify(this.notificationId, notification);
        }

        /**
         * Marks the thread paused, so the continue button restarts it through toggleDownload, and
         * broadcasts 30002 with no bundle. arg1 holds either the HTTP response code or the
         * client's error code.
         */
        private void handleFailure(Message msg) {
            if (isLandscape(getApplicationContext())) {
                showToast(
                        getApplicationContext(),
                        fileName
                                + getApplicationContext().getString(
                                R.string.meitu_netlib_download_failed));
            } else {
                Toast.makeText(
                        getApplicationContext(),
                        fileName
                                + getApplicationContext().getString(
                                R.string.meitu_netlib_download_failed), Toast.LENGTH_SHORT)
                        .show();
            }
            downloadState = 1;
            updateNotificationState();

            Message msgBroadcast = Message.obtain(null, 30002, 0,
                    0);
            broadcastMessage(msgBroadcast);

            // With SDK 10 or lower no buttons are shown, and a file that can't be written won't
            // mend on a retry. In those cases the download is cancelled instead of left paused.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1 || msg.arg1 == HttpClient.ERROR_FILE) {
                // cancel posts message 6, so handleCancel runs after this method returns and
                // removes the notification.
                cancel(false);
            }
        }

        // 文件路径非法
        private void handlePathInvalid(Message msg) {
            if (isLandscape(getApplicationContext())) {
                showToast(
                        getApplicationContext(),
                        getApplicationContext().getResources().getString(
                                R.string.meitu_netlib_path_invalidate));
            } else {
                Toast.makeText(
                        getApplicationContext(),
                        getApplicationContext().getResources().getString(
                                R.string.meitu_netlib_path_invalidate),
                        Toast.LENGTH_SHORT).show();
            }
        }

        // 取消下载，包括点击取消按钮或端线程的条用该方法
        private void handleCancel(Message msg) {
            notificationManager.cancel(notificationId);

            new NetworkHelper().removeDownload(DownloadService.this, url);
            if (listener != null) {
                listener.onCancel(
                        getApplicationContext(),
                        new DownloadMessage(url, filePath, fileName, 0,
                                notificationId));
            }

            Message msgBroadcast = Message.obtain(null, 30005,
                    0, 0);
            msgBroadcast.setData(new DownloadMessage(url, filePath, fileName,
                    0, notificationId).toBundle());
            broadcastMessage(msgBroadcast); // 向广播观察者广播取消的消息
        }

        /**
         * The service receives the key back in onStartCommand under the same extra name.
         */
        public PendingIntent createActionIntent(Context context, String key) {
            Intent i = new Intent(context, DownloadService.class);
            i.putExtra("com.renvozo.netlib.download.msg", key);
            return PendingIntent.getService(context, key.hashCode(), i,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        /**
         * Example: 6000 and "cancel" give "6000:cancel", which onStartCommand splits at ':' into
         * the id and the action.
         */
        public String buildMessageKey(int notificationId, String value) {
            return String.valueOf(notificationId) + ":" + value;
        }

        /**
         * When paused, a new thread with the same id, notification and settings replaces this one
         * in downloadThreads and is started. Because its notification is non-null it resumes,
         * keeping the temp file. The state and icon updates below apply to this old object, but
         * they act on the shared notification. When running, the request is cancelled and the
         * thread is marked paused.
         */
        public void toggleDownload() {
            if (downloadState == 1) {
                Log.d("NetLib_DownloadService", "downloadState == 1");
                // 重新开始下载
                downloadThreads.remove(notificationId);
                DownloadThread thread = new DownloadThread(notificationId, notification, url,
                        downloadDir,
                        fileName, fileType, overwrite, listener);
                downloadThreads.put(notificationId, thread);
                thread.start();

                downloadState = 0;
            } else {
                Log.d("NetLib_DownloadService", "downloadState == 0");
                if (request != null) {
                    request.cancel();
                }

                downloadState = 1;
            }
            updateNotificationState();
        }

        /**
         * The entry is removed first, so later button presses for this id take the restart-needed
         * path in onStartCommand. The cancel message then goes through the handler, so
         * handleCancel runs on the main thread.
         */
        public void cancel(boolean cancel) {
            downloadThreads.remove(notificationId);
            if (request != null) {
                request.cancel();
            }

            handler.sendEmptyMessage(6);
        }

        /**
         * Does nothing and returns true when the destination exists. If the move throws, it copies
         * and then deletes the source, and it returns false only when the copy fails.
         */
        protected boolean moveFile(String src, String dest) {
            boolean result = true;
            File d = new File(dest);
            if (!d.exists()) {
                try {
                    FileUtils.move(new File(src), d);
                } catch (Exception e) {
                    Debug.logException(e);
                    try {
                        FileUtils.copy(src, dest);
                    } catch (IOException e1) {
                        Debug.logException(e1);
                        return false;
                    }
                    BitmapUtils.deleteFile(src);
                }
            }
            return result;
        }

        /**
         * Order matters. The name and notification come first for fresh downloads, then the final
         * path and parent directory are fixed, then the existing-file shortcut, then temp-file
         * cleanup, and the start message is posted before the request runs.
         */
        @Override
        public void run() {
            super.run();
            // 如果是继续下载，无需通知栏
            Log.d("NetLib_DownloadService", "isContinue: " + isResume);
            if (!isResume) {
                // May block on network I/O, which is why it runs here on the worker thread and not
                // in onStartCommand.
                fileName = resolveFileName(downloadDir, url);
                updateNotification(this.notificationId);
            }

            // The thread's own downloadDir is the path, so a later request can't change it; it is
            // never empty, as onStartCommand refuses an empty path. A directory-like path gets the
            // name appended. Example: "/sdcard/dl" with "app.apk" becomes "/sdcard/dl/app.apk".
            filePath = downloadDir;
            if (isDirectoryPath(filePath)) {
                filePath += (filePath.endsWith("/") ? fileName : "/" + fileName);
            }
            final File file = new File(filePath);
            // When the parent directory is missing it is created, and the file cannot exist yet;
            // a parent that can't be made is reported as an invalid path. When the parent exists
            // and a non-resumed download without overwrite finds the target already present,
            // success is reported without any request.
            if (!file.getParentFile().exists()) {
                if (!file.getParentFile().mkdirs()) {
                    handler.sendEmptyMessage(4);
                    return;
                }
            } else {
                if (file != null && file.exists() && !isResume && !overwrite) {   // 文件已下载
                    // Posting 100 of 100 as a progress message reuses the normal finish path.
                    // handleProgress reaches 100 and schedules notifyFinished, so the listener
                    // gets onComplete and clients get 30004, but there is no onStart or 30001.
                    final DownloadProgress progress = new DownloadProgress(100, 100);
                    progress.state = DownloadState.SUCCESS;
                    Message msg = new Message();
                    msg.what = 5;
                    msg.obj = progress;
                    handler.sendMessage(msg);
                    return;
                }
            }

            final File fileTemp = new File(filePath + "_temp");
            // A fresh download discards any leftover temp file; a resumed thread keeps it.
            if (fileTemp != null && fileTemp.exists() && !isResume) {
                fileTemp.delete();
            }

            // The start message is posted before execute, so handleStart's broadcast comes before
            // any progress message from this thread.
            handler.sendEmptyMessage(2);

            HttpRequest request = new HttpRequest();
            request.setUrl(url);
            if (fileType != null) {
                request.addHeader("FILE-TYPE", fileType);
            }
            request.setContext(BaseApplication.getApplication());
            // Published to the field so toggleDownload and cancel on the main thread can cancel
            // the request.
            DownloadThread.this.request = request;

            Log.d("NetLib_DownloadService",
                    "this.overwrite && !this.isContinue ");
            HttpClient.getInstance().execute(request, new FileDownloadCallback(filePath + "_temp") {

                @Override
                public void onStart(long downloaded, long total) {
                    // Written from the callback and read by toggleDownload on the main thread; it
                    // switches the thread to the running state.
                    downloadState = 0;
                }

                @Override
                public void onProgress(long total, long contentLength, long downloaded) {
                    // The second argument is total − contentLength + downloaded. Example: total
                    // 1000, contentLength 600 and downloaded 150 give 550 bytes done. When
                    // contentLength equals total, it is just downloaded.
                    DownloadProgress progress = new DownloadProgress(total, total
                            - contentLength + downloaded);
                    Message msg = new Message();
                    msg.what = 5;
                    msg.obj = progress;
                    handler.sendMessage(msg);
                }

                @Override
                public void onComplete(long total, long contentLength, long downloaded) {
                    // The temp file is moved to its final name before 100% is reported, so
                    // notifyFinished opens the final path. With overwrite the old file goes first;
                    // otherwise, if the destination already exists, moveFile leaves it in place.
                    if (overwrite) {
                        file.delete();
                    }
                    moveFile(filePath + "_temp", filePath);
                    final DownloadProgress progress = new DownloadProgress(100, 100);
                    progress.state = DownloadState.SUCCESS;
                    Message msg = new Message();
                    msg.what = 5;
                    msg.obj = progress;
                    handler.sendMessage(msg);
                    new NetworkHelper().removeDownload(DownloadService.this, url);
                }

                @Override
                public void onFailure(HttpRequest request, int responseCode,
                              Exception t) {
                    // Only codes outside 200..206 post a failure message. Example: 404 posts
                    // message 3 with arg1 404, while a failure reported with 206 posts nothing.
                    if (responseCode > 206 || responseCode < 200) {
                        Message msg = handler.obtainMessage(3);
                        msg.arg1 = responseCode;
                        handler.sendMessage(msg);
                    }
                }
            });
        }
    }

    /**
     * An existing path is judged by the file system; a missing one counts as a directory when its
     * last element has no dot. Examples: a missing "/sdcard/dl" gives true, while a missing
     * "/sdcard/dl/app.apk" or "/sdcard/v1.2" gives false.
     */
    private boolean isDirectoryPath(String filePath) {
        File file = new File(filePath);

        if (!file.exists()) {
            return file.getName().lastIndexOf('.') == -1;
        } else {
            return file.isDirectory();
        }
    }

    /**
     * Returns null when the class name is null, since Class.forName throws and the exception is
     * caught. It also returns null when loading, instantiating or casting fails, so the download
     * then runs with no listener.
     */
    private static DownloadListener createProcessListener(Context ctx, String className) {
        DownloadListener processListener = null;
        try {
            Class<?> clazz = Class.forName(className);
            processListener = (DownloadListener) clazz.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return processListener;
    }

    /**
     * 判断服务是否已经启动
     */
    public static boolean isServiceRunning(Context context) {
        if (context == null) {
            return false;
        }
        boolean isServiceRunning = false;
        try {
            ActivityManager manager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager
                    .getRunningServices(Integer.MAX_VALUE)) {
                if ("com.renvozo.net.download.DownloadService".equals(service.service.getClassName())) {
                    if (service.pid == 0) {
                        continue;
                    } else {
                        isServiceRunning = true;
                        break;
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return isServiceRunning;
    }

    /**
     * 检查网络是否可用
     */
    public static boolean isNetworkConnected(Context context) {
        return getNetworkType(context) == 1;
    }

    /**
     * Returns false for a null context, a service that is not running, or any Throwable; otherwise
     * NetworkHelper.canDownload decides for this URL.
     */
    public static boolean checkAndRequestDownload(Context context, String url) {
        try {
            if (context != null) {
                // 检查服务是否已经启动
                if (isServiceRunning(context)) {
                    NetworkHelper networkHelper = new NetworkHelper();
                    return networkHelper.canDownload(context, url);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns -1 when there is no active network, when it is not connected or when the lookup
     * throws, and 1 for any connected active network.
     */
    public static int getNetworkType(Context context) {

        int newtype = -1;
        try {
            ConnectivityManager connManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            if (networkInfo == null) {
                newtype = -1;
            } else {
                if (!networkInfo.isConnected()) {
                    newtype = -1;
                } else {
                    if (!TextUtils.isEmpty(networkInfo.getExtraInfo())
                            && networkInfo.getExtraInfo().toLowerCase().indexOf("wap") > 0) {
                        newtype = 1;
                    } else {
                        newtype = 1;
                    }
                }
            }
        } catch (Exception e) {
            newtype = -1;
        }
        return newtype;
    }

    /**
     * Looks up the layout and text view by name at runtime. Any exception is logged and no toast
     * is shown. The x offset is 90 dp from the right edge; at a density of 2.0 that is 180 px.
     */
    public static void showToast(Context context, String message) {
        try {
            LayoutInflater inflater = LayoutInflater.from(context);
            int layoutId = ResourceUtil.getLayoutId(context, "meitu_netlib_toast_view");
            View view = inflater.inflate(layoutId, null);

            Toast toast = new Toast(context);
            toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT,
                    (int) (90 * getScreenDensity(context)), 0);
            toast.setView(view);

            TextView toastText = view.findViewById(ResourceUtil.getId(context,
                    "toast_text"));
            toastText.setText(message);
            toast.show();
        } catch (Exception e) {
            Debug.logException(e);
        }
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Density factor from the application resources, for example 2.0 where 1 dp is 2 px.
     */
    public static float getScreenDensity(Context context) {
        Resources resources = context.getApplicationContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return metrics.density;
    }

    /**
     * 下载是否成功监听
     */
    public interface DownloadListener {
        /**
         * 开始下载执行
         */
        void onStart(Context context, DownloadMessage msg);

        /**
         * 完成下载并且下载成功的回调方法
         *
         * @param context 应用环境
         * @return 是否拦截并接手. true 拦截。 false 不拦截
         */
        boolean onComplete(Context context, DownloadMessage msg);

        /**
         * 取消下载执行
         */
        void onCancel(Context context, DownloadMessage msg);
    }

    /**
     * Binding gives clients only the Messenger; downloads start through startService, not through
     * the binding.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onCreate() {
        // Every thread's handler uses the manager, and onCreate runs before any onStartCommand, so
        // it is set before use.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NetworkHelper networkHelper = new NetworkHelper();
        networkHelper.init(this);
    }

    @Override
    public void onDestroy() {
        Log.d("NetLib_DownloadService", "onDestroy ");
    }

    /**
     * Handles three kinds of intent. An action key from a notification button pauses, resumes or
     * cancels a download. An intent with no URL but with downloadFailed set clears that
     * notification. Any other intent with a URL and a path starts a new DownloadThread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Acknowledges the request to the Messenger passed by startDownload with code
                // 60001; a dead client is ignored.
                Messenger clientMessenger = (Messenger) bundle.get("extra_messager");
                if (clientMessenger != null) {
                    Message msgBroadcast = Message.obtain(null,
                            60001, 0, 0);
                    try {
                        clientMessenger.send(msgBroadcast);
                    } catch (RemoteException e) {
                    }
                }

                String msg = bundle.getString("com.renvozo.netlib.download.msg");
                if (!TextUtils.isEmpty(msg)) {
                    // Example: "6000:continue" gives id 6000 and action "continue".
                    String[] keyParts = msg.split(":");
                    int notificationId = Integer.parseInt(keyParts[0]);
                    String action = keyParts[1].trim();
                    // An unknown id appears after a cancel or in a new service instance whose map
                    // starts empty. All notifications are then cleared and the user is told to
                    // restart, because no thread can act on the button.
                    if (TextUtils.isEmpty(action)
                            || downloadThreads.indexOfKey(notificationId) < 0) {
                        NetworkHelper networkHelper = new NetworkHelper();
                        networkHelper.init(this);
                        if (isLandscape(getApplicationContext())) {
                            showToast(
                                    getApplicationContext(),
                                    getApplicationContext().getResources()
                                            .getString(
                                                    R.string.meitu_netlib_service_need_restart));
                        } else {
                            Toast.makeText(
                                    getApplicationContext(),
                                    getApplicationContext().getResources()
                                            .getString(
                                                    R.string.meitu_netlib_service_need_restart),
                                    Toast.LENGTH_SHORT).show();
                        }
                        Log.d("NetLib_DownloadService", "cancelAll");
                        notificationManager.cancelAll();

                        return super.onStartCommand(intent, flags, startId);
                    }

                    if ("cancel".equals(action)) {
                        // Cancel
                        DownloadThread thread = downloadThreads
                                .get(notificationId);
                        // cancel(true) removes the thread and posts message 6, so the
                        // notification, record and listener cleanup happen in handleCancel.
                        thread.cancel(true);
                    } else if ("continue".equals(action)) {
                        Log.d("NetLib_DownloadService", "pauseOrContinueDownload: " + notificationId);
                        pauseOrContinueDownload(notificationId);
                    }
                    return super.onStartCommand(intent, flags, startId);
                }

                String url = intent.getStringExtra("url");
                Log.d("NetLib_DownloadService", "url=" + url);
                if (url == null || url.equals("")) {
                    // Without a URL, only an intent flagged downloadFailed has an effect: it
                    // cancels that id's notification.
                    if (intent.getBooleanExtra("downloadFailed", false)) {
                        int notificationId = intent.getIntExtra("notificationId", -1);
                        Log.d("NetLib_DownloadService", "notificationId=" + notificationId);
                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        if (notificationId != -1) {
                            notificationManager.cancel(notificationId);
                        }
                    }
                    return super.onStartCommand(intent, flags, startId);
                }

                // Each DownloadThread keeps its own copy of this field as its downloadDir.
                downloadPath = intent.getStringExtra("downloadPath");
                if (TextUtils.isEmpty(url) || TextUtils.isEmpty(downloadPath)) {
                    return super.onStartCommand(intent, flags, startId);
                }

                // Falls back to 0 when the extra is missing; startDownload always sets it.
                int notificationId = intent.getIntExtra("notificationId", 0);
                String processListenerClassName = intent.getStringExtra("processListenerClassName");
                DownloadListener processListener = createProcessListener(getApplicationContext(),
                        processListenerClassName);

                boolean overwrite = bundle.getBoolean("extra_overwrite");
                String fileType = bundle.getString("extra_file_type");

                // A null notification makes this a fresh download (isResume false), and
                // defaultFileName is only a placeholder that run replaces.
                DownloadThread downloadThread = new DownloadThread(notificationId, null, url,
                        downloadPath, defaultFileName, fileType, overwrite, processListener);
                // put replaces any thread already stored under this id, so later actions for the
                // id reach the new one.
                downloadThreads.put(notificationId, downloadThread);
                Log.d("NetLib_DownloadService", "downloadStart: " + notificationId);
                downloadThread.start();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
