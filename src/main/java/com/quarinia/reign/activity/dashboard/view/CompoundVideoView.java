/*
 * A compound view that shows a GoZoneVideo's thumbnail, title and description, and reports taps on
 * the thumbnail area to a listener. start binds the child views and attaches the click handler, so
 * setVideo must come after it. The bound video is kept so that the listener, which receives this
 * view, can read it back through getVideo.
 */
package com.quarinia.reign.activity.dashboard.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.quarinia.reign.R;
import com.quarinia.reign.models.GoZoneVideo;

import io.explod.android.app.view.group.EasyRelativeLayout;

public class CompoundVideoView extends EasyRelativeLayout
{
    private final static String TAG = "CompoundVideoView";


    public interface ICompoundVideoViewListener
    {
        void onCompoundVideoViewClick(CompoundVideoView compoundVideoView);
    }

    /**
     * The constructor's context is kept so setVideo can load the thumbnail drawable.
     */
    private Context mContext;
    private View videoView;
    private TextView title, desc;
    private GoZoneVideo video;
    private ICompoundVideoViewListener listener;

    public CompoundVideoView(Context context)
    {
        super(context);
        mContext = context;
    }

    public CompoundVideoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;
    }

    public CompoundVideoView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        mContext = context;
    }

    @Override
    public void start(Context context)
    {
        super.start(context);

        videoView = this.findViewById(R.id.view_video);
        title = (TextView) this.findViewById(R.id.tv_title);
        desc = (TextView) this.findViewById(R.id.tv_desc);

        // The listener field is read at click time, so setListener works whether it is called
        // before or after start.
        videoView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if ( listener != null )
                {
                    listener.onCompoundVideoViewClick(CompoundVideoView.this);
                }
            }
        });
    }

    public void setListener(ICompoundVideoViewListener listener)
    {
        this.listener = listener;
    }

    @Override
    public int getLayoutId()
    {
        return R.layout.view_compound_video;
    }

    @Override
    public void setFonts(Context context)
    {

    }

    public void setVideo(GoZoneVideo video)
    {
        // A null video or a call before start throws here.
        this.video = video;
        title.setText(video.getTitle());
        desc.setText(video.getDescription());

        // The thumbnail is set as the background from the video's drawable resource id;
        // View.setBackground requires API level 16.
        videoView.setBackground(ContextCompat.getDrawable(mContext, video.getThumbnailResId()));
    }

    public GoZoneVideo getVideo()
    {
        return video;
    }
}
