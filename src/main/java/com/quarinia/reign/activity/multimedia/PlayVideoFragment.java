/*
 * Plays a streamed video in a VideoView. onCreateView inflates the layout and attaches a
 * MediaController and an error logger. It then reads a GoZoneVideo from the hosting activity's
 * intent, builds an HLS playlist address from the video's number and name, and starts playback
 * through playVideo. When the intent has no extras, it instead shows an alert whose dismissal
 * finishes the activity.
 */
package com.quarinia.reign.activity.multimedia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import com.quarinia.reign.R;
import com.quarinia.reign.models.GoZoneVideo;

import java.io.IOException;

public class PlayVideoFragment extends Fragment {
    public static final String TAG = PlayVideoFragment.class.getSimpleName();
    /**
     * Prefix for playlist addresses. onCreateView appends the video number and name as two path
     * segments plus a .m3u8 suffix.
     */
    public static final String BASE_VIDEO_URL = "http://media.example/app-vids/";

    View mView;
    VideoView mVideoView;
    GoZoneVideo mVideo;

    public PlayVideoFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_play_video, container, false);

        mVideoView = (VideoView) mView.findViewById(R.id.video_view);
        MediaController mediaController = new MediaController(getActivity());
        mVideoView.setMediaController(mediaController);
        // Anchoring to the VideoView places the playback controls over the video area.
        mediaController.setAnchorView(mVideoView);
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e(TAG, "Error with video: " + String.valueOf(extra));
                // Returning false reports the error as unhandled, so the media framework's default
                // error handling still runs after this log line.
                return false;
            }
        });

        // Any extras bundle selects the playback path. Without one, the alert below is the only
        // outcome and ends the screen.
        if (getActivity().getIntent().getExtras() != null) {
            mVideo = (GoZoneVideo) getActivity().getIntent().getSerializableExtra("com.quarinia.reign.go_zone_video");
            Uri vidUri = null;
            try {
                // For example, number 3 and name intro give the prefix followed by 3/intro.m3u8.
                String videoAddress = String.format(BASE_VIDEO_URL + "%s/%s.m3u8", mVideo.getNumber(), mVideo.getName());
                vidUri = Uri.parse(videoAddress);
                playVideo(vidUri);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.go_zone_error_loading_video))
                .setPositiveButton(R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Runs however the dialog closes, whether through the OK button or by
                        // being cancelled, so the activity is finished in every case.
                        getActivity().finish();
                    }
                })
                .create()
                .show();
        }

        return mView;
    }

    /**
     * start can follow setVideoURI directly because VideoView holds the start request until the
     * stream is prepared.
     */
    private void playVideo(Uri vidAddress) throws IOException, IllegalArgumentException {
        mVideoView.setVideoURI(vidAddress);
        mVideoView.start();
    }

}
