package com.rennenia.metaldetector.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The TextView of the big reading on the main screen.
 */
public class CustomFontTextView extends TextView
{
  public CustomFontTextView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }
}
