/*
 * Builder for a list dialog offering up to three labelled actions. The first option is always
 * shown, the camera option is shown when the allow_import_from_camera_roll resource is true, and
 * the third appears after setShowThird(true). Setters localize each label and return this for
 * chaining. show() collects the visible labels and either runs a lone action directly or opens an
 * AlertDialog, and the tapped label is mapped back to its Runnable.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.utils.locale.Localization;

import java.util.ArrayList;
import java.util.List;

public class ChoiceDialog
{
    private Context context;
    private boolean showFirst = true;
    private boolean showCameraRoll;
    private boolean showThird = false;

    private String firstLabel;
    private String cameraLabel;
    private String thirdLabel;

    private Runnable firstAction;
    private Runnable cameraAction;
    private Runnable thirdAction;

    public ChoiceDialog(Context c)
    {
        this.context = c;
        showCameraRoll = context.getResources().getBoolean(R.bool.allow_import_from_camera_roll);
    }

    public ChoiceDialog setFirstOption(String label, Runnable action)
    {
        firstAction = action;
        this.firstLabel = Localization.getLocalizedValue(context, label);
        return this;
    }

    public ChoiceDialog setCameraOption(String label, Runnable action)
    {
        cameraAction = action;
        this.cameraLabel = Localization.getLocalizedValue(context, label);
        return this;
    }

    public ChoiceDialog setShowThird(boolean yes) {
        this.showThird = yes;
        return this;
    }
    public ChoiceDialog setThirdOption(String label, Runnable action)
    {
        thirdAction = action;
        this.thirdLabel = Localization.getLocalizedValue(context, label);
        return this;
    }

    public void show()
    {
        List<String> list = new ArrayList<String>();
        if(showFirst)
            list.add(firstLabel);
        if(showCameraRoll)
            list.add(cameraLabel);
        if(showThird)
            list.add(thirdLabel);

        final CharSequence[] items;
        items = list.toArray(new CharSequence[list.size()]);

        // if there is only one option -- go straight there
        if(items.length == 1 && items[0].equals(thirdLabel) == false)
        {
            handleChoice(items[0]);
            return;
        }

        new AlertDialog.Builder(context).setItems(items, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                handleChoice(items[which]);
            }
        }).show();

    }

    /**
     * Maps by label text rather than list position, so every action whose label equals the chosen
     * text runs; camera is checked before first and third.
     */
    private void handleChoice(CharSequence c)
    {
        if (c.equals(cameraLabel))
            cameraAction.run();
        if (c.equals(firstLabel))
            firstAction.run();
        if (c.equals(thirdLabel))
            thirdAction.run();
    }
}
