/*
 * Stand-in for the Cast framework's ExpandedControllerActivity (see CastContext): a screen with a
 * toolbar (the subclass adds its route button to the toolbar's menu) that shows the title of the
 * media being cast, and a note when nothing is.
 */
package com.google.android.gms.cast.framework.media.widget;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;

/**
 * The Cast framework's expanded controller also shows artwork, a seek bar and playback buttons;
 * this stub shows only a toolbar and a title line.
 */
public class ExpandedControllerActivity extends AppCompatActivity {

    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        Toolbar toolbar = new Toolbar(this);
        content.addView(toolbar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        titleView = new TextView(this);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextSize(20);
        content.addView(titleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(content);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CastSession session = CastContext.getSharedInstance(this).getSessionManager().getCurrentCastSession();
        // The title is read once per resume, with no status callback registered, so unlike the
        // real activity it does not follow playback changes while shown.
        MediaStatus status = (session != null) ? session.getRemoteMediaClient().getMediaStatus() : null;
        MediaMetadata metadata = (status != null && status.getMediaInfo() != null) ? status.getMediaInfo().getMetadata() : null;
        String title = (metadata != null) ? metadata.getString(MediaMetadata.KEY_TITLE) : null;
        titleView.setText((title != null) ? title : "Nothing is being cast");
    }
}
