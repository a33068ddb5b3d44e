package com.privilia.ads.sdk;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.URLUtil;

/**
 * Downloads apps with DownloadManager and starts the installer when a download completes.
 */
final class DownloadHelper {
    private static DownloadDBAdapter adapter;

    private static synchronized DownloadDBAdapter adapter() {
        if (adapter == null) {
            adapter = new DownloadDBAdapter(SDK.getContext()).open();
        }
        return adapter;
    }

    static void registerReceiver() {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                completed(context, intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1));
            }
        };
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            SDK.getContext().registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            SDK.getContext().registerReceiver(receiver, filter);
        }
    }

    static void download(Uri uri, AdResponse response) {
        Context context = SDK.getContext();
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(uri.toString(), null, null));
        long id = manager.enqueue(request);
        adapter().update(uri.toString(), id, response.getPackageName(), response.getVersionCode());
    }

    private static void completed(Context context, long id) {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id));
        if (cursor == null) {
            return;
        }
        try {
            if (!cursor.moveToFirst()) {
                return;
            }
            String url = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
            if (url == null || adapter().query(url) == null) {
                return;
            }
            // A content:// Uri for a successful download, null for a failed one.
            Uri file = manager.getUriForDownloadedFile(id);
            if (file != null) {
                Intent install = new Intent(Intent.ACTION_VIEW);
                install.setDataAndType(file, "application/vnd.android.package-archive");
                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(install);
            }
            adapter().delete(url);
        } finally {
            cursor.close();
        }
    }
}
