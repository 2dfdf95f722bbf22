/*
 * Downloads a video into a local file while showing progress, then closes itself and announces the
 * finished file. newInstance stores the URL and action type as arguments, and onCreate reads them
 * back. onCreateView binds the progress bar and cancel button. onViewCreated then picks the
 * destination by action type and starts a DownloadTask. The task's listener drives the bar and,
 * 1.5 seconds after completion, dismisses the dialog and posts a DownloadFinishedEvent carrying
 * the path and the same action type. onDestroyView cancels both the task and that pending close.
 */
package com.ixrator.funklips.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import java.io.File;

import okhttp3.OkHttpClient;

import com.ixrator.funklips.R;
import com.ixrator.funklips.event.DownloadFinishedEvent;
import com.ixrator.funklips.network.ApiClient;
import com.ixrator.funklips.network.DownloadTask;
import com.ixrator.funklips.util.VideoFileUtils;

/**
 * DialogFragment with download progress bar
 */

public class DownloadDialogFragment extends androidx.fragment.app.DialogFragment {

    /**
     * PlayerFragment looks up a previous dialog under this tag and removes it before adding a new
     * one.
     */
    public static final String TAG = "b";
    private ProgressBar progressBar;
    private Button cancelButton;
    private DownloadTask downloadTask;
    /**
     * Holds the delayed close posted on completion, so onDestroyView can drop it with
     * removeCallbacksAndMessages.
     */
    private final Handler handler = new Handler();
    private String videoUrl;
    /**
     * 0 means save and 1 means share; PlayerFragment later switches on the same value when the
     * event comes back.
     */
    private int actionType;
    private Context context;

    public DownloadDialogFragment() {
    }

    public static DownloadDialogFragment newInstance(String url, int type) {
        Bundle args = new Bundle();
        args.putString("video_url", url);
        args.putInt("action_type", type);
        DownloadDialogFragment fragment = new DownloadDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void initViews(View view) {
        progressBar = view.findViewById(R.id.downloadProgressBar);
        cancelButton = view.findViewById(R.id.btCancelDownload);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling only works while the task is running; before it starts or after it
                // finishes, the button does nothing, and a finished download closes the dialog on
                // its own.
                if (downloadTask != null && downloadTask.getStatus() == AsyncTask.Status.RUNNING) {
                    downloadTask.cancel(true);
                    dismiss();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.download_dialog_fragment, container, false);
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.bg_dialog_rounded);
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        initViews(root);
        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        Bundle args = getArguments();
        if (args != null) {
            videoUrl = args.getString("video_url");
            actionType = args.getInt("action_type");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        OkHttpClient client = ApiClient.getHttpClient(context);
        // An action type other than 0 or 1 leaves the destination null, and it is handed to
        // DownloadTask as is.
        File destinationFile = null;
        if (actionType == 0) {     //save video
            destinationFile = VideoFileUtils.createVideoFile();
        } else if (actionType == 1) {  //share video
            destinationFile = VideoFileUtils.createTempVideoFile(context);
        }
        downloadTask = new DownloadTask(client, destinationFile, new DownloadTask.DownloadListener() {
            @Override
            public void onDownloadComplete(final String filePath) {

                // The 1500 ms delay keeps the full bar visible briefly. Dismissing comes before
                // posting, so the subscriber reacts once the dialog is already on its way out.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                        org.greenrobot.eventbus.EventBus.getDefault().post(new DownloadFinishedEvent(filePath, actionType));
                    }
                }, 1500);
            }

            @Override
            public void onProgressUpdate(Long... values) {
                // values[1] becomes the maximum and values[0] the position, so {512, 2048} fills a
                // quarter of the bar. Both are narrowed with intValue, so values beyond the int
                // range do not fit.
                progressBar.setMax(values[1].intValue());
                progressBar.setProgress(values[0].intValue());
            }
        });
        // The URL is the task's single parameter; the file and client were fixed in its
        // constructor.
        downloadTask.execute(videoUrl);
    }

    /**
     * However the dialog goes (back, an outside tap, a new configuration), its download and its
     * delayed close go with it; a dialog shown again starts its download anew.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        downloadTask.cancel(true);
        handler.removeCallbacksAndMessages(null);
    }
}
