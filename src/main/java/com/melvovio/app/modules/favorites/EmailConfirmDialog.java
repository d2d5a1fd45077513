/*
 * Shows an AlertDialog with one e-mail field, prefilled from shared preferences. On OK it saves
 * the trimmed address and calls the listener, but only when the address matches
 * Patterns.EMAIL_ADDRESS. The static getters read the same preference, so other code can get the
 * address without showing the dialog.
 */
package com.melvovio.app.modules.favorites;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.Toast;

import com.melvovio.app.utils.locale.Localization;

/**
 * Asks for the e-mail address that favourites, notes and leads are sent to, and keeps it.
 */
public class EmailConfirmDialog {

    public interface ConfirmListener {
        void onConfirmed();
    }

    private final Context context;
    private final ConfirmListener listener;
    private final String messageKey;

    public EmailConfirmDialog(Context context, ConfirmListener listener, String messageKey) {
        this.context = context;
        this.listener = listener;
        this.messageKey = messageKey;
    }

    /**
     * The saved address, or null when none is saved.
     */
    public static String getSavedEmail(Context context) {
        // The preference file name is Class.toString(), that is "class " plus the full class name.
        // Renaming or moving this class therefore starts a new, empty file.
        return context.getSharedPreferences(EmailConfirmDialog.class.toString(), Context.MODE_PRIVATE).getString("email", null);
    }

    /**
     * The saved address, or "" when none is saved.
     */
    public static String getEmail(Context context) {
        String email = getSavedEmail(context);
        return email == null ? "" : email;
    }

    public void show() {
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        input.setText(getEmail(context));
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(input)
                .setPositiveButton(Localization.getLocalizedValue(context, "general_alert_button_ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String email = input.getText().toString().trim();
                        // Invalid input shows a toast and saves nothing. The dialog still closes,
                        // and the listener is not called.
                        if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                            // apply writes to disk in the background, but reads through these
                            // preferences see the new address at once, before the listener runs.
                            context.getSharedPreferences(EmailConfirmDialog.class.toString(), Context.MODE_PRIVATE).edit().putString("email", email).apply();
                            listener.onConfirmed();
                        } else {
                            Toast.makeText(context, Localization.getLocalizedValue(context, "general_alert_message_provide_valid_email"), Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(Localization.getLocalizedValue(context, "general_alert_button_cancel"), null);
        // messageKey must not be null; "" shows the dialog without a message.
        if (messageKey.length() > 0)
            builder.setMessage(Localization.getLocalizedValue(context, messageKey));
        builder.show();
    }
}
