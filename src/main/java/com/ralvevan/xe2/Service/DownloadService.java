package com.ralvevan.xe2.Service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads the extra "url" into the file "filename" and reports the progress (0 to 100) to the
 * ResultReceiver "receiver" under result code UPDATE_PROGRESS, as DownloadReceiver reads it.
 */
public class DownloadService extends IntentService {
    public static final int UPDATE_PROGRESS = 8344;

    public DownloadService() {
        super("DownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Both extras and the receiver are required, and the file is overwritten if it exists.
        String url = intent.getStringExtra("url");
        File file = new File(intent.getStringExtra("filename"));
        ResultReceiver receiver = intent.getParcelableExtra("receiver");
        // A malformed URL is an IOException too, so it also deletes the file and still ends with
        // 100.
        try {
            URLConnection connection = new URL(url).openConnection();
            // -1 when the server sends no length: progress then stays at 0 until the final 100,
            // and a short body cannot be noticed.
            int fileLength = connection.getContentLength();
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(file)) {
                sendProgress(receiver, 0);
                byte[] data = new byte[4096];
                long total = 0;
                int lastProgress = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                    total += count;
                    // 100 is sent once, after the file is complete.
                    int progress = fileLength > 0 ? (int) (total * 100 / fileLength) : 0;
                    // Only changes are sent, so each percentage below 100 reaches the receiver at
                    // most once.
                    if (progress != lastProgress && progress < 100) {
                        sendProgress(receiver, progress);
                        lastProgress = progress;
                    }
                }
                // A connection closed early ends the loop normally, so a short file is caught only
                // here.
                if (fileLength > 0 && total < fileLength) {
                    throw new IOException("Download of " + url + " broke off");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A partial model must not count as downloaded.
            file.delete();
        }
        // 100 ends the download in the item either way; a failed one shows the download sign again.
        sendProgress(receiver, 100);
    }

    /**
     * Sends without a null check, so the intent must carry a receiver.
     */
    private void sendProgress(ResultReceiver receiver, int progress) {
        Bundle resultData = new Bundle();
        resultData.putInt("progress", progress);
        receiver.send(UPDATE_PROGRESS, resultData);
    }
}
