package com.hsalf.smilerating;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Stand-in for the smile rating view: five buttons labelled 1 to 5. A tap calls
 * onRatingSelected with its level, and reselected true when that level was already selected.
 */
public class SmileRating extends LinearLayout {

    public interface OnRatingSelectedListener {
        void onRatingSelected(int level, boolean reselected);
    }

    private OnRatingSelectedListener listener;
    private int selectedLevel;

    public SmileRating(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int level = 1; level <= 5; level++) {
            final int buttonLevel = level;
            // The library draws five faces instead of child buttons, so here a step can tap a
            // level by its label, 1 to 5.
            Button button = new Button(context);
            button.setText(String.valueOf(level));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean reselected = buttonLevel == selectedLevel;
                    selectedLevel = buttonLevel;
                    if (listener != null) {
                        listener.onRatingSelected(buttonLevel, reselected);
                    }
                }
            });
            addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    public void setOnRatingSelectedListener(OnRatingSelectedListener listener) {
        this.listener = listener;
    }
}
