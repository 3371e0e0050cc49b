/*
 * A full-size RelativeLayout that puts a caller-supplied EditText to the left of an OK button,
 * both vertically centred, and colours the bar and text from the system night-mode setting. The
 * constructor builds the views through createUI before applying colours, and click listeners set
 * on the bar go to the OK button.
 */
package com.unity3d.player.a;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

public final class InputBar extends RelativeLayout {

    public final Context context;
    public final EditText editText;
    public final Rect emptyRect;
    public final Rect padding;
    public Button okButton;

    public InputBar(Context context, EditText editText) {
        super(context);
        this.editText = editText;
        this.context = context;
        // Applied in createUI through setPadding, so each side gets 16 pixels.
        padding = new Rect(16, 16, 16, 16);
        emptyRect = new Rect();

        createUI();
        setBackgroundColor(isDarkMode(context) ? Color.BLACK : Color.WHITE);
        editText.setBackgroundColor(isDarkMode(context) ? Color.BLACK : Color.WHITE);
        editText.setTextColor(isDarkMode(context) ? Color.WHITE : Color.BLACK);
    }

    private static boolean isDarkMode(Context context) {
        try {
            // Masks uiMode to its night bits; any failure reading the configuration falls back to
            // the light colours.
            return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        } catch (Throwable t) {
            return false;
        }
    }

    public void createUI() {
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        okButton = new Button(context);
        okButton.setId(generateViewId());
        // Looks up the platform's own "ok" string by name and passes its resource id to setText.
        okButton.setText(context.getResources().getIdentifier("ok", "string", "android"));
        RelativeLayout.LayoutParams okButtonLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        okButtonLayoutParams.addRule(CENTER_VERTICAL);
        okButtonLayoutParams.addRule(ALIGN_PARENT_RIGHT);
        okButton.setLayoutParams(okButtonLayoutParams);
        okButton.setBackgroundColor(Color.TRANSPARENT);
        addView(okButton);

        // The button was given an id and added first, so the LEFT_OF rule here can refer to it.
        editText.setId(generateViewId());
        RelativeLayout.LayoutParams editTextLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        editTextLayoutParams.addRule(CENTER_VERTICAL);
        editTextLayoutParams.addRule(LEFT_OF, okButton.getId());
        editText.setLayoutParams(editTextLayoutParams);
        addView(editText);

        setPadding(padding.left, padding.top, padding.right, padding.bottom);
    }

    @Override
    public final void setOnClickListener(OnClickListener onClickListener) {
        // Redirects the bar's click listener to the OK button; this relies on createUI having run,
        // which the constructor does.
        okButton.setOnClickListener(onClickListener);
    }

}
