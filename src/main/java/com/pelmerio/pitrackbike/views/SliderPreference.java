/*
 * Shows a dialog with a message, an image and a seek bar for picking a value in steps of 20, and
 * reports the choice through the preference change listener. The constructor reads the message and
 * maximum from android-namespace XML attributes, and onCreateDialogView builds the layout in code.
 * showDialog then takes over both dialog buttons, so onClick decides what is reported and closes
 * the dialog itself.
 */
package com.pelmerio.pitrackbike.views;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelmerio.pitrackbike.R;

public class SliderPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    private static final String KEY_MESSAGE = "dialogMessage";
    private static final int TAG_BUTTON_POSITIVE = 100;
    private static final int TAG_BUTTON_NEGATIVE = 101;
    private SeekBar seekBar;
    private ImageView ivValue;
    private TextView tvMessage;
    private String message;
    private int valueMax;
    private int valueProgress;
    private Context context;

    public SliderPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;      
        // A result of 0 means the attribute is missing or is not a resource reference, so the raw
        // string is used instead; it may be null, which the view building handles.
        int dialogMessageId = attrs.getAttributeResourceValue(ANDROID_NS, KEY_MESSAGE, 0);
        if (dialogMessageId == 0) {
          message = attrs.getAttributeValue(ANDROID_NS, KEY_MESSAGE);
        } else {
          message = this.context.getString(dialogMessageId);
        }
        // Without android:max the bar runs from 0 to 100, which covers the six images chosen in
        // onProgressChanged.
        valueMax = attrs.getAttributeIntValue(ANDROID_NS, "max", 100);
    }

    @Override
    protected View onCreateDialogView() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(5, 5, 5, 5);

        tvMessage = new TextView(context);
        tvMessage.setPadding(30, 30, 30, 30);
        tvMessage.setTextSize(16);
        if (message != null) {
          tvMessage.setText(message);
        }
        layout.addView(tvMessage);

        ivValue = new ImageView(context);
        ivValue.setImageResource(R.drawable.ic_motion_sens_100);
        // Adding 0.5 before the cast rounds the dimension to the nearest whole pixel instead of
        // truncating it.
        int pixel = (int) (context.getResources().getDimension(R.dimen.dp10) + 0.5);
        LinearLayout.LayoutParams lpIv = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpIv.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        lpIv.setMargins(pixel, pixel, pixel, pixel);
        ivValue.setLayoutParams(lpIv);
        ivValue.setAdjustViewBounds(true);
        layout.addView(ivValue);
        
        seekBar = new SeekBar(context);
        seekBar.setOnSeekBarChangeListener(this);
        layout.addView(seekBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        
        seekBar.incrementProgressBy(20);

        seekBar.setMax(valueMax);
        seekBar.setProgress(valueProgress);
        return layout;
    }
    
    @Override 
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // Max is set before progress so the progress is not clamped to a smaller earlier maximum.
        seekBar.setMax(valueMax);
        seekBar.setProgress(valueProgress);
    }
    
    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);                
        // The buttons exist only after super.showDialog has shown the dialog. Replacing their
        // click listeners stops the dialog from dismissing itself on those buttons, which is why
        // onClick dismisses it.
        Button btnPositive = ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        btnPositive.setOnClickListener(this);
        btnPositive.setTag(TAG_BUTTON_POSITIVE);
        
        Button btnNegative = ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE);
        btnNegative.setOnClickListener(this);
        btnNegative.setTag(TAG_BUTTON_NEGATIVE);
    }
    
    public void setProgress(int progress) {
        this.valueProgress = progress;
        if (seekBar != null) {
            seekBar.setProgress(progress);
        }
    }
    
    public int getProgress() {
        return valueProgress;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // snap to steps of 20 and show the matching sensitivity image
        progress = (progress / 20) * 20;
        // For example, progress 57 snaps to 40 and picks ic_motion_sens_40; a snapped value above
        // 100, possible only when android:max is over 119, matches no case and leaves the image
        // unchanged.
        int res = -1;
        switch (progress) {
            case 0:
                res = R.drawable.ic_motion_sens_0;
                break;
            case 20:
                res = R.drawable.ic_motion_sens_20;
                break;
            case 40:
                res = R.drawable.ic_motion_sens_40;
                break;
            case 60:
                res = R.drawable.ic_motion_sens_60;
                break;
            case 80:
                res = R.drawable.ic_motion_sens_80;
                break;
            case 100:
                res = R.drawable.ic_motion_sens_100;
                break;
        }
        if (res != -1) {
            ivValue.setImageResource(res);
        }
    }
    
    public void onStartTrackingTouch(SeekBar seekBar) {}

    public void onStopTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onClick(View v) {
        // The == test compares Integer objects by identity. It holds because the autoboxed tag and
        // Integer.valueOf both return the cached instance for values from -128 to 127.
        if (v.getTag() == Integer.valueOf(TAG_BUTTON_POSITIVE)) {
            valueProgress = seekBar.getProgress();
            valueProgress /= 20;
            valueProgress *= 20;
            // The result of callChangeListener is ignored and nothing is persisted here, so
            // storing the value is up to the listener; a bar at 73 reports 60.
            callChangeListener(valueProgress);
        } else if (v.getTag() == Integer.valueOf(TAG_BUTTON_NEGATIVE)) {
            // Cancel reports -1, which lies outside 0 to max, so a listener can tell it apart from
            // a real choice.
            callChangeListener(-1);
        }
        ((AlertDialog)getDialog()).dismiss();
    }
}
