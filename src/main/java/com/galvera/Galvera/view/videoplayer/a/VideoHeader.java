/*
 * Builds the header panel of a video player, showing the uploader's avatar, the video description,
 * the uploader name and a button tied to the package string in the video's p.k field. The
 * constructor inflates galvera_video_header and wires the two click handlers. Both handlers do
 * nothing until a(info) has stored videoInfo, so a(info) must run before clicks have any effect.
 * a(playerView) lays the inflated view out against the player's "bottombar" component, c() hands
 * that view out and d() names this component "header".
 */
package com.galvera.Galvera.view.videoplayer.a;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.GalveraException;
import com.galvera.Galvera.device.GalveraDevice;
import com.galvera.Galvera.view.GalveraImageButton;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;

import org.json.JSONException;
import org.json.JSONObject;

public final class VideoHeader extends com.galvera.Galvera.view.videoplayer.d implements com.galvera.Galvera.view.videoplayer.e.a
{
    private Button installButton;
    private TextView descriptionView;
    private TextView uploaderView;
    private com.galvera.Galvera.c.q videoInfo;

    private View headerView;
    private GalveraImageButton avatarButton;

    public VideoHeader(Context context) {
        super(context);

        b(GalveraGenericVideoPlayerView.a.ERROR);
        b(GalveraGenericVideoPlayerView.a.IDLE);
        b(GalveraGenericVideoPlayerView.a.COMPLETED);

        this.headerView = a(R.layout.galvera_video_header);

        this.avatarButton = (GalveraImageButton)this.headerView.findViewById(R.id.userAvatarButton);
        this.descriptionView = (TextView)this.headerView.findViewById(R.id.videoDescription);
        this.uploaderView = (TextView)this.headerView.findViewById(R.id.videoUploaderUsername);
        this.installButton = (Button) this.headerView.findViewById(R.id.installButton);

        installButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Clicks that arrive before a(info) has stored a video are ignored.
                if (videoInfo != null) {
                    com.galvera.Galvera.c.h p = videoInfo.p;

                    // This is the same test on p.k that a(info) uses to choose between the launch
                    // and install labels, so the branch taken always matches the text the user
                    // saw.
                    if (!GalveraDevice.a(p.k)) {
                        e_3.d();

                        com.galvera.Galvera.view.g appHubDisplayer = new com.galvera.Galvera.view.g(p);
                        headerView.post(appHubDisplayer);

                        // A click on the non-launch branch is logged as "appstoreButton" and a
                        // click on the other branch as "playgameButton", both under "event/click".
                        com.galvera.Galvera.communication.h.a((com.galvera.Galvera.view.videoplayer.e)e_3, "appstoreButton", null, "event/click");
                    } else {
                        com.galvera.Galvera.view.d.a(p.k);
                        com.galvera.Galvera.communication.h.a((com.galvera.Galvera.view.videoplayer.e)e_3, "playgameButton", null, "event/click");
                    }
                }
            }
        });

        avatarButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View clickedView)
            {
                if (videoInfo != null)
                {
                    // The profile event is only logged when e_3 has the player type, but the
                    // navigation below runs either way.
                    if (e_3 instanceof com.galvera.Galvera.view.videoplayer.e)
                    {
                        JSONObject eventData = new JSONObject();
                        try
                        {
                            eventData.put("user_id", videoInfo.h);
                        }
                        catch (JSONException exception)
                        {
                            // The event is still sent, without the user id
                        }
                        com.galvera.Galvera.communication.h.a((com.galvera.Galvera.view.videoplayer.e)e_3, "playerUserProfile", eventData, "event/player");
                    }
                    // Opens the path "/users/" plus the uploader id. The callbacks are empty, so a
                    // failed navigation gives the user no feedback.
                    com.galvera.Galvera.view.f.b("/users/" + videoInfo.h, com.galvera.Galvera.view.f.c.OLD_OR_NEW_ACTIVITY, new com.galvera.Galvera.view.f.k()
                    {
                        public void onComplete() {}

                        public void onFailure(GalveraException exception) {}
                    });
                }
            }
        });
    }

    public final void a(com.galvera.Galvera.c.q info)
    {
        this.videoInfo = info;
        // info and its q_2 member are dereferenced without checks, so both must be non-null.
        this.avatarButton.setNormalStateUrl(this.videoInfo.q_2.b_3);
        this.descriptionView.setText(this.videoInfo.l);
        this.uploaderView.setText(getString(R.string.galvera_by_text) + " " + this.videoInfo.q_2.a);

        // The button is shown only when p.k is non-empty and does not contain this app's own
        // package name. If p.k contains the running app's package, the button is hidden, because
        // the app the user is already in is never offered.
        if((installButton != null) && (videoInfo.p != null) && (videoInfo.p.k != null) && (videoInfo.p.k.length() > 0) && (a_4 != null) && (!videoInfo.p.k.contains(a_4.getPackageName())))
        {
            installButton.setVisibility(View.VISIBLE);
            if (GalveraDevice.a(videoInfo.p.k))
            	installButton.setText (R.string.galvera_launch_game_text);
            else
            	installButton.setText (R.string.galvera_install_game_text);

        }else if(installButton != null)
        {
        	installButton.setVisibility(View.GONE);
        }

    }

    public final void a(GalveraGenericVideoPlayerView playerView)
    {
        com.galvera.Galvera.view.videoplayer.c bottomBar = playerView.a("bottombar");
        // Width is MATCH_PARENT (-1) and height is WRAP_CONTENT (-2). If there is no bottom bar or
        // it has no view, no placement rule is added and the header keeps RelativeLayout's default
        // top position.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, -2);
        if ((bottomBar != null) && (bottomBar.c() != null)) {
            // Place the header below the bottom bar
            layoutParams.addRule(3, bottomBar.c().getId());
        }
        this.headerView.setLayoutParams(layoutParams);
    }

    public final View c() {
        return this.headerView;
    }

    public final String d() {
        return "header";
    }
}
