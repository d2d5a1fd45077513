/*
 * Shows a label beside a checkbox, inflated from cell_checkbox and styled through ViewStyler and
 * ThemeColors, where a tap anywhere on the row toggles the box. The constructor binds the views
 * first, then applies the text, the checked state and the listener.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.ViewStyler;

/**
 * A row with a label and a checkbox; clicking the row toggles the checkbox
 */
public class CheckBoxRow extends LinearLayout implements View.OnClickListener {
    private CheckBox checkBox;
    private TextView label;

    public CheckBoxRow(Context context, String label,
                       CompoundButton.OnCheckedChangeListener onCheckedChangeListener, boolean checked) {
        super(context);
        // Must run before the setters below, because they use checkBox and label, which stay null
        // until initViews binds them.
        initViews();

        setText(label);
        setChecked(checked);
        // The listener is attached after setChecked, so setting the initial state does not notify
        // it.
        setOnCheckChangeListener(onCheckedChangeListener);
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.cell_checkbox, this);
        ViewStyler.styleView(this);
        setOnClickListener(this);

        checkBox = (CheckBox) findViewById(R.id.checkbox);
        label = (TextView) findViewById(R.id.text);
        label.setTextSize(15);
        label.setTextColor(ThemeColors.getColor("textcolor"));
        findViewById(R.id.innerwrapper).setBackgroundDrawable(ViewStyler.getBackgroundDrawable());
    }

    public void setText(String text) {
        label.setText(text);
    }

    public void setOnCheckChangeListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        checkBox.setOnCheckedChangeListener(onCheckedChangeListener);
    }

    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
    }

    @Override
    public void onClick(View v) {
        // Toggling goes through the checkbox itself, so any OnCheckedChangeListener receives the
        // new state just as for a direct tap.
        checkBox.toggle();
    }
}
