/*
 * Offers a Facebook link share and a subscribe button. The share button shares a fixed link
 * through the Facebook SDK. A touch listener records the share in SharePrefs and logs an analytics
 * event, then leaves the actual sharing to the button. The subscribe button posts a SubscribeEvent
 * on the default EventBus and closes the dialog. analytics is created in onCreate, which runs
 * before onCreateView calls initViews, so the touch listener can use it.
 */
package com.ixrator.funklips.fragment;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.facebook.share.widget.ShareButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixrator.funklips.R;
import com.ixrator.funklips.event.SubscribeEvent;
import com.ixrator.funklips.util.SharePrefs;

import org.greenrobot.eventbus.EventBus;

public class ShareAppDialog extends DialogFragment {
    private static final String TAG = "f";
    private FirebaseAnalytics analytics;

    /**
     * The argument bundle is empty; nothing is read back from it.
     */
    public static ShareAppDialog newInstance() {
        Bundle arguments = new Bundle();
        ShareAppDialog fragment = new ShareAppDialog();
        fragment.setArguments(arguments);
        return fragment;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews(View view) {
        // The share content is a fixed link, built again each time the view is created.
        com.facebook.share.model.ShareLinkContent shareContent = new com.facebook.share.model.ShareLinkContent.Builder()
                .setContentUrl(Uri.parse("http://share.example/app"))
                .build();
        ShareButton fbShareButton = view.findViewById(R.id.fb_share_button);
        fbShareButton.setShareContent(shareContent);
        // A touch that lifts on the share button records the share in SharePrefs and logs
        // share_to_unlock. Returning false leaves the touch to the button, which shares.
        fbShareButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_UP counts, so down and move events pass straight to the button. The
                // share is recorded when the finger lifts, before the button opens the share flow,
                // so the outcome of that flow does not change what was stored.
                if (event.getAction() != MotionEvent.ACTION_UP) return false;
                SharePrefs.markShared(getContext());
                Bundle bundle = new Bundle();
                bundle.putString("share_to_unlock", "share_to_unlock");
                analytics.logEvent("share_to_unlock", bundle);
                return false;
            }
        });

        Button subscribeBasic = view.findViewById(R.id.btSubscribe);
        subscribeBasic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is posted through EventBus before ShareAppDialog.this.dismiss() runs.
                EventBus.getDefault().post(new SubscribeEvent());
                ShareAppDialog.this.dismiss();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.share_app_dialog, container, false);
        initViews(view);
        // Styling happens after inflation. getDialog() is set only when the fragment is shown as a
        // dialog, and these two lines rely on that.
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.bg_dialog_rounded);
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(getContext());
    }
}
