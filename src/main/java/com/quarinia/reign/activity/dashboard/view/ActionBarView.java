/*
 * A custom action bar with a cross-fading upper-case title, a drawer thumb button and a share
 * button. start looks up the child views and wires the clicks, so setText, setActionFlags and the
 * click routing all need it to have run first. onClick sends taps to one of two separately
 * registered listeners. setActionFlags chooses what is visible from combined bit flags.
 */
package com.quarinia.reign.activity.dashboard.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.quarinia.reign.R;
import com.quarinia.reign.view.fonts.JaybirdFonts;

import io.explod.android.app.view.group.EasyRelativeLayout;

public class ActionBarView extends EasyRelativeLayout implements View.OnClickListener
{
    /**
     * These are bit flags meant to be combined with | for setActionFlags. HIDE_BAR overrides the
     * others, and NONE overrides SHARE.
     */
    public static final int ACTION_HIDE_BAR = 1;
    public static final int ACTION_NONE = 2;
    public static final int ACTION_SHARE = 4;

    public interface IActionBarViewListener
    {
        void clickThumb(ActionBarView view);
    }

    public interface IActionBarActionListener
    {
        void actionShare(ActionBarView view);
    }

    private IActionBarViewListener listener;
    private IActionBarActionListener actionListener;
    private TextSwitcher label;
    private View thumb;
    private View actionShare;

    public ActionBarView(Context context)
    {
        super(context);
    }

    public ActionBarView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ActionBarView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public void start(final Context context)
    {
        super.start(context);
        label = (TextSwitcher)findViewById(R.id.text_label);

        // Each setText cross-fades: the current TextView fades out while the other one that the
        // factory made fades in.
        label.setInAnimation(context, R.anim.fade_in);
        label.setOutAnimation(context, R.anim.fade_out);
        label.setFactory(new ViewSwitcher.ViewFactory()
        {
            @Override
            public View makeView()
            {
                LayoutInflater inflater = LayoutInflater.from(context);
                // The view is inflated with attachToRoot false because the TextSwitcher adds the
                // returned view itself.
                TextView textView = (TextView) inflater.inflate(R.layout.view_action_bar_title_text, label, false);

                // The custom font is loaded only at runtime, not in the layout editor preview.
                if ( !isInEditMode() )
                {
                    Typeface font = JaybirdFonts.getFont(context, "lte50144.ttf");
                    textView.setTypeface(font);
                }
                return textView;
            }
        });

        thumb = findViewById(R.id.button_drawer);
        thumb.setOnClickListener(this);

        actionShare = findViewById(R.id.button_share);
        actionShare.setOnClickListener(this);
    }

    @Override
    public int getLayoutId()
    {
        return R.layout.view_action_bar;
    }

    @Override
    public void setFonts(Context context)
    {
    }

    public void setActionBarViewListener(IActionBarViewListener listener)
    {
        this.listener = listener;
    }

    public void setActionListener(IActionBarActionListener listener)
    {
        this.actionListener = listener;
    }

    public void setText(String text)
    {
        // Titles are always shown upper-case, using the default locale's rules; a null text throws
        // here.
        String upper = text.toUpperCase();
        label.setText( upper );
    }

    public void setText(int resId)
    {
        Resources res = getResources();
        String text = res.getString(resId);
        this.setText( text );
    }

    public void setActionFlags(int flags)
    {
        // For example, flags 5 (HIDE_BAR|SHARE) hide the whole bar, 6 (NONE|SHARE) show the bar
        // with share gone, and 4 shows share. Flags with neither NONE nor SHARE, such as 0, show
        // the bar and leave share's visibility as it was.
        if ( (flags & ACTION_HIDE_BAR) == ACTION_HIDE_BAR )
        {
            this.setVisibility(GONE);
        }
        else
        {
            this.setVisibility(VISIBLE);

            if ( (flags & ACTION_NONE) == ACTION_NONE )
            {
                actionShare.setVisibility(GONE);
            }
            else if ( (flags & ACTION_SHARE) == ACTION_SHARE )
            {
                actionShare.setVisibility(VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        // A tap on a view whose listener is null falls through both checks and is ignored.
        if ( listener != null && thumb == view)
        {
            listener.clickThumb(this);
        }
        else if ( actionListener != null && actionShare == view)
        {
            actionListener.actionShare(this);
        }
    }
}
