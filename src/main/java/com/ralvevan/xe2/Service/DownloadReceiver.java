/*
 * Receives download results on the handler passed to the constructor and forwards progress for one
 * file path to an optional listener. Only progress updates are acted on: each one reports
 * progress, the first also reports the start right after that progress call, and any update of
 * exactly 100 reports the finish.
 */
package com.ralvevan.xe2.Service;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class DownloadReceiver extends ResultReceiver {

    private String filepath;
    /**
     * Set on the first progress update even with no listener attached, so a listener added later
     * never gets onDownloadStart.
     */
    private boolean isInited = false;

    public DownloadReceiver( Handler handler, String filepath) {
        super(handler);
        this.filepath =  filepath;
    }

    private DownloadReceiverListener downloadReceiverListener = null;

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        super.onReceiveResult(resultCode, resultData);
        // Only DownloadService.UPDATE_PROGRESS is handled; every other code is ignored.
        if (resultCode == DownloadService.UPDATE_PROGRESS) {
            // Bundle.getInt gives 0 when the key is absent.
            int progress = resultData.getInt("progress");
            if (downloadReceiverListener != null)
                downloadReceiverListener.onDownloadProgress(filepath, progress);
            if(!isInited){
                if (downloadReceiverListener != null)
                    downloadReceiverListener.onDownloadStart(filepath);
                isInited = true;
            }

            if(progress == 100){
                if (downloadReceiverListener != null)
                    downloadReceiverListener.onDownloadFinish(filepath);
            }
        }

    }

    public void setDownloadReceiverListener(DownloadReceiverListener listener) {
        this.downloadReceiverListener = listener;
    }

    public interface DownloadReceiverListener {
        void onDownloadProgress(String filepath, int progress);
        void onDownloadStart(String filepath);
        void onDownloadFinish(String filepath);
    }

}
