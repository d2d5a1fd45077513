/*
 * Collects content, colours and listeners through setters into fields, and applies them only in
 * onCreate when the dialog's layout is first built, so values set after that are not shown. For
 * title, message, hint, input text and button labels, a non-blank string wins over a resource id.
 * The int fields use -1 to mean "not set". Button clicks come back through onClick and go to the
 * matching typed listener, and getInput reads the optional text field.
 */
package com.melvovio.app.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.utils.TextHelper;

public class InfoDialog extends Dialog implements View.OnClickListener {
    private Context context;

    private String title;
    private String message;
    private String positiveText;
    private String negativeText;
    private String inputHint;
    private String inputText;

    private TextView titleView;
    private TextView messageView;
    private Button positiveButton;
    private Button negativeButton;
    private EditText inputView;

    private NegativeClickListener negativeListener;
    private PositiveClickListener positiveListener;

    /**
     * Each of these ints starts at -1, and onCreate applies the value only when it differs from
     * -1. The text colours below are the exception.
     */
    private int titleResId = -1;
    private int positiveTextResId = -1;
    private int negativeTextResId = -1;
    private int messageResId = -1;
    private int inputHintResId = -1;
    private int inputTextResId = -1;
    private int positiveTextColor = -1;
    private int negativeTextColor = -1;
    private int positiveBackgroundColor = -1;
    private int negativeBackgroundColor = -1;
    private int backgroundColor = -1;
    private int inputType = -1;

    /**
     * Fixed at construction, this decides whether onCreate shows and binds et_input and whether
     * getInput reads it.
     */
    private boolean hasInput;

    public InfoDialog(Context context, boolean hasInput) {
        super(context);
        this.context = context;
        this.hasInput = hasInput;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Overrides Dialog.setTitle to store the id for onCreate instead of setting it at once. A
     * non-blank string from setTitleText takes precedence over it.
     */
    @Override
    public void setTitle(int resId) {
        this.titleResId = resId;
    }

    public void setTitleText(String title) {
        this.title = title;
    }

    public void setPositiveText(String positiveText) {
        this.positiveText = positiveText;
    }

    public void setNegativeText(String negativeText) {
        this.negativeText = negativeText;
    }

    public void setNegativeListener(NegativeClickListener negativeListener) {
        this.negativeListener = negativeListener;
    }

    public void setPositiveListener(PositiveClickListener positiveListener) {
        this.positiveListener = positiveListener;
    }

    public void setInputHint(String inputHint) {
        this.inputHint = inputHint;
    }

    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    public void setInputText(String inputText) {
        this.inputText = inputText;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    @Override
    public void onClick(View v) {
        // This dialog is attached as a button's click listener only when that button's listener
        // was non-null during onCreate, so each case expects the matching field to be set.
        switch (v.getId()) {
            case R.id.bt_positive:
                positiveListener.onClick(v);
                break;
            case R.id.bt_negative:
                negativeListener.onClick(v);
                break;
        }
    }

    public void setPositiveTextColor(int positiveTextColor) {
        this.positiveTextColor = positiveTextColor;
    }

    public void setNegativeTextColor(int negativeTextColor) {
        this.negativeTextColor = negativeTextColor;
    }

    public void setPositiveBackgroundColor(int positiveBackgroundColor) {
        this.positiveBackgroundColor = positiveBackgroundColor;
    }

    public void setNegativeBackgroundColor(int negativeBackgroundColor) {
        this.negativeBackgroundColor = negativeBackgroundColor;
    }

    /**
     * When hasInput is true, this needs onCreate to have run, because inputView is bound there and
     * is otherwise null. Without input, it returns an empty string.
     */
    public String getInput() {
        String result;

        if (hasInput) {
            result = inputView.getText().toString();
        } else {
            result = "";
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_info_dialog);

        titleView = (TextView) findViewById(R.id.tv_title);
        messageView = (TextView) findViewById(R.id.tv_message);
        positiveButton = (Button) findViewById(R.id.bt_positive);
        negativeButton = (Button) findViewById(R.id.bt_negative);

        // The background is left as the layout defines it unless setBackgroundColor supplied a
        // value other than -1.
        if(-1 != backgroundColor) {
            findViewById(R.id.parent).setBackgroundColor(backgroundColor);
        }

        // With title "Hi" and titleResId set, "Hi" is shown. With a blank title, the resource is
        // used. With neither, setVisibility is not called and the layout's own visibility remains.
        if (!TextHelper.isBlank(title)) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        } else if (-1 != titleResId) {
            titleView.setText(titleResId);
            titleView.setVisibility(View.VISIBLE);
        }

        if (!TextHelper.isBlank(message)) {
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
        } else if (-1 != messageResId) {
            messageView.setText(messageResId);
            messageView.setVisibility(View.VISIBLE);
        }

        if (hasInput) {
            inputView = (EditText) findViewById(R.id.et_input);
            inputView.setVisibility(View.VISIBLE);

            if (!TextHelper.isBlank(inputHint)) {
                inputView.setHint(inputHint);
            } else if (-1 != inputHintResId) {
                inputView.setHint(inputHintResId);
            }

            // -1 keeps the input type declared in the layout, and any other value is passed
            // straight to EditText.setInputType.
            if (-1 != inputType) {
                inputView.setInputType(inputType);
            }

            if (!TextHelper.isBlank(inputText)) {
                inputView.setText(inputText);
            } else if (-1 != inputTextResId) {
                inputView.setText(inputTextResId);
            }
        }

        if (!TextHelper.isBlank(positiveText)) {
            positiveButton.setText(positiveText);
            positiveButton.setVisibility(View.VISIBLE);
        } else if (-1 != positiveTextResId) {
            positiveButton.setText(positiveTextResId);
            positiveButton.setVisibility(View.VISIBLE);
        }
        // The text colour is set on every onCreate with no -1 check, unlike the background colour
        // just below.
        positiveButton.setTextColor(positiveTextColor);
        if(-1 != positiveBackgroundColor){
            positiveButton.setBackgroundColor(positiveBackgroundColor);
        }

        // Without a positive listener, no click listener is attached, and tapping the button does
        // nothing here.
        if (null != positiveListener) {
            positiveButton.setOnClickListener(this);
        }

        if (!TextHelper.isBlank(negativeText)) {
            negativeButton.setText(negativeText);
            negativeButton.setVisibility(View.VISIBLE);
        } else if (-1 != negativeTextResId) {
            negativeButton.setText(negativeTextResId);
            negativeButton.setVisibility(View.VISIBLE);
        }

        // The negative button is configured in the same way: its text colour is always set, and
        // its background is set only when it is not -1.
        negativeButton.setTextColor(negativeTextColor);
        if(-1 != negativeBackgroundColor) {
            negativeButton.setBackgroundColor(negativeBackgroundColor);
        }

        if (null != negativeListener) {
            negativeButton.setOnClickListener(this);
        }
    }

    public interface PositiveClickListener {
        void onClick(View view);
    }

    public interface NegativeClickListener {
        void onClick(View view);
    }
}
