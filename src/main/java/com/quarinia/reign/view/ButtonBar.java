package com.quarinia.reign.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.quarinia.reign.R;

/**
* Custom widget to show two buttons. Need to know if a left or right button was clicked? Implement
* the {@link ButtonBarClickListener} and it will tell you which button was clicked.
*/

public class ButtonBar extends RelativeLayout {

  private String mLeftButtonText;
  private String mRightButtonText;
  /**
   * Black stays the text color when no AttributeSet is given or the attribute is unset.
   */
  private int mLeftTextColor = Color.BLACK;
  private int mRightTextColor = Color.BLACK;
  /**
   * Instance initializers run after super() and before init(). This accent color is therefore
   * already set when init reads it as the fallback background.
   */
  private int mBackgroundColor = getResources().getColor(R.color.accent_800);

  private Button mLeftButton;
  private Button mRightButton;

  private ButtonBarClickListener mButtonBarClickListener;
  private ButtonBarLongClickListener mButtonBarLongClickListener;

  /**
  * Interface to handle button clicks for the ButtonBar widget.
  */
  public interface ButtonBarClickListener {
    void onLeftButtonClick();
    void onRightButtonClick();
  }

  public interface ButtonBarLongClickListener {
    void onLeftButtonLongClick();
    void onRightButtonLongClick();
  }

  /**
   * With no attributes, init falls back to the previous/next texts from R.string.
   */
  public ButtonBar(Context context) {
    super(context);
    init(context, null);
  }

  public ButtonBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  public ButtonBar(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context, attrs);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public ButtonBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    init(context, attrs);
  }

  /**
   * Init the layout. Button texts and colors come from the XML attributes; without attributes
   * the buttons get default strings from R.string.
   *
   * @param context {@link Context}
   * @param attrs   {@link AttributeSet}
   */

  private void init(Context context, AttributeSet attrs) {
    // Inflation must come first so that findViewById below finds the two buttons.
    LayoutInflater.from(context).inflate(R.layout.button_bar, this, true);
    mLeftButton = (Button) findViewById(R.id.button_bar_left_button);
    mRightButton = (Button) findViewById(R.id.button_bar_right_button);

    // The R.string defaults apply only when attrs is null. With attrs present, an unset text
    // attribute gives null text.
    if (attrs != null) {
      TypedArray typedArray = context.obtainStyledAttributes(attrs,
          R.styleable.ButtonBar);
      // Raw indexes 0 to 4 must match the positions in R.styleable.ButtonBar. Changing that
      // styleable can shift them.
      mLeftButtonText = typedArray.getString(0);
      mRightButtonText = typedArray.getString(1);
      mLeftTextColor = typedArray.getColor(2, Color.BLACK);
      mRightTextColor = typedArray.getColor(3, Color.BLACK);
      mBackgroundColor =
          typedArray.getColor(4, mBackgroundColor);
      // The TypedArray is returned to the pool here and must not be read after this call.
      typedArray.recycle();
    } else {
      mLeftButtonText = context.getString(R.string.previous);
      mRightButtonText = context.getString(R.string.next);
    }

    // This colors the whole bar behind the buttons, not the buttons themselves.
    setBackgroundColor(mBackgroundColor);

    // This runs after inflation and attribute reading, so the buttons exist and the texts and
    // colors are already chosen.
    setButtons();
    setClickListeners();
  }

  /**
   * Set the callbacks for onClick
   */

  private void setClickListeners() {
    // Clicks are forwarded only while a ButtonBarClickListener is set. With none set, a tap does
    // nothing.
    mLeftButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mButtonBarClickListener != null) {
          mButtonBarClickListener.onLeftButtonClick();
        }
      }
    });

    mRightButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mButtonBarClickListener != null) {
          mButtonBarClickListener.onRightButtonClick();
        }
      }
    });

    // Returning true consumes the long press even with no listener, so no ordinary click follows
    // it.
    mLeftButton.setOnLongClickListener(new OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        if (mButtonBarLongClickListener != null) {
          mButtonBarLongClickListener.onLeftButtonLongClick();
        }

        return true;
      }
    });

    mRightButton.setOnLongClickListener(new OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        if (mButtonBarLongClickListener != null) {
          mButtonBarLongClickListener.onRightButtonLongClick();
        }

        return true;
      }
    });
  }

  /**
   * Format the buttons.
   */

  private void setButtons() {
    mLeftButton.setText(mLeftButtonText);
    mLeftButton.setTextColor(mLeftTextColor);
    mRightButton.setText(mRightButtonText);
    mRightButton.setTextColor(mRightTextColor);
  }

  /**
   * Public method to set the text of the right button.
   *
   * @param buttonText {@link String}
   */

  public void setRightButtonText(String buttonText) {
    mRightButtonText = buttonText;
    // setButtons reapplies both texts and both colors, so each setter refreshes the whole bar.
    setButtons();
  }

  /**
   * Public method to set the text of the left button.
   *
   * @param buttonText {@link String}
   */

  public void setLeftButtonText(String buttonText) {
    mLeftButtonText = buttonText;
    setButtons();
  }

  /**
   * Public method to set the color of both buttons.
   *
   * @param buttonColor {@link int}
   */

  public void setButtonColor(int buttonColor) {
    // Both text colors change together, and setButtons then pushes them to the buttons.
    mLeftTextColor = buttonColor;
    mRightTextColor = buttonColor;
    mLeftButton.setTextColor(mLeftTextColor);
    setButtons();
  }

  /**
   * Public method to set left button color.
   *
   * @param color {@link int}
   */

  public void setLeftButtonColor(int color) {
    mLeftTextColor = color;
    setButtons();
  }

  /**
   * Public method to set right button color.
   *
   * @param color {@link int}
   */

  public void setRighButtonColor(int color) {
    mRightTextColor = color;
    setButtons();
  }

  /**
   * Set the visibility of the left button
   *
   * @param visibility {@link View}
   */

  public void setLeftButtonVisibility(int visibility) {
    // Takes View.VISIBLE, INVISIBLE or GONE. The bar itself keeps its own visibility.
    mLeftButton.setVisibility(visibility);
  }

  /**
   * Set the visibility of the right button
   *
   * @param visibility {@link View}
   */

  public void setRightButtonVisibility(int visibility) {
    mRightButton.setVisibility(visibility);
  }

  /**
   * Set the click listener for the button bar
   *
   * @param listener {@link ButtonBarClickListener}
   */

  public void setOnClickListener(ButtonBarClickListener listener) {
    // This overloads View.setOnClickListener rather than overriding it. A plain
    // View.OnClickListener set on the bar attaches to the bar, not the buttons. Passing null stops
    // forwarding.
    mButtonBarClickListener = listener;
  }

  public void setOnLongClickListener(ButtonBarLongClickListener longClickListener) {
    // Overload like setOnClickListener. With null set, long presses are still consumed but nothing
    // is called.
    mButtonBarLongClickListener = longClickListener;
  }

  public Button getLeftButton() {
    // Setting a click listener directly on a returned button replaces the forwarding installed by
    // setClickListeners.
    return mLeftButton;
  }

  public Button getRightButton() {
    return mRightButton;
  }
}
