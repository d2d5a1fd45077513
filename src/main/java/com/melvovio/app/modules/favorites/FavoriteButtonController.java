/*
 * Drives a favorite toggle button for one data row, with FavoritesStore as the source of truth for
 * its state. attachButton or attachOverlayButton adds the button only when the item's event passes
 * the launcher check, and the button's label shows "add" or "remove" from the current store state.
 * A click needs a saved email: without one, an EmailConfirmDialog is shown and its onConfirmed
 * callback does the toggle. Each toggle writes to the store, starts a sync through ApiClient and
 * refreshes the label; adding also shows a dialog that can open the favorites screen.
 */
package com.melvovio.app.modules.favorites;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.support.v4.app.Fragment;
import android.view.View;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.ApiClient;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.LauncherHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.views.Cell;

public class FavoriteButtonController implements View.OnClickListener, EmailConfirmDialog.ConfirmListener {
    private Fragment fragment;
    private DataRow item;
    private String moduleType;
    /**
     * Resolved from this controller's item's event.
     */
    private String itemLabel;
    /**
     * Stays null until an attach method succeeds, and stays null if favorites are not enabled,
     * which makes refreshLabel do nothing.
     */
    private Cell button;
    private Context context;

    public FavoriteButtonController(Fragment fragment, DataRow item, String moduleType) {
        this.fragment = fragment;
        this.item = item;
        this.moduleType = moduleType;
        // The fragment's activity at construction time, used for localized strings, dialogs and
        // the email check.
        context = fragment.getActivity();
        itemLabel = LauncherHelper.getLauncherTitle(LauncherHelper.favoritesV2, item.get("eventid"));
    }

    public void refreshLabel(){
        // Calling this before a button is attached is allowed and has no effect.
        if(button != null){
            String buttonTitle = buildLabel();
            button.setText(buttonTitle);
        }
    }

    /**
     * Reads the store on every call, so the label always matches the saved state: the remove
     * template is used when the row is a non-deleted favorite, otherwise the add template, each
     * formatted with itemLabel as its argument.
     */
    private String buildLabel(){
        String buttonTitle;
        if(FavoritesStore.isFavorite(moduleType, item)){
            String removeFavorite = Localization.getLocalizedValue(context, "persprog_label_remove_android");
            buttonTitle = String.format(removeFavorite, itemLabel);
        }else{
            String addFavorite = Localization.getLocalizedValue(context, "persprog_label_add_android");
            buttonTitle = String.format(addFavorite, itemLabel);
        }
        return buttonTitle;
    }

    private boolean isFavoritesEnabled() {
        // True only when at least one launchers row matches the item's escaped event id together
        // with the moduletypeid condition formed by the last two arguments.
        return DatabaseHelper.countRows("launchers", "eventid == " + DatabaseUtils.sqlEscapeString(String.valueOf(item.get("eventid"))) + " AND moduletypeid", "74") > 0;
    }

    private void toggleFavorite(){
        if (FavoritesStore.isFavorite(moduleType, item)) {
            FavoritesStore.removeFavorite(moduleType, item);
        } else {
            FavoritesStore.addFavorite(moduleType, item);
            // The confirmation dialog appears only when adding; removal happens silently.
            showAddedDialog();
        }
        // Sync runs after every toggle in either direction, using the application context rather
        // than the activity.
        ApiClient.syncFavorites(fragment.getActivity().getApplicationContext());
        // Runs after the store write so that buildLabel sees the new state.
        refreshLabel();
    }

    private void showAddedDialog(){
        String alertMessage = Localization.getLocalizedValue(context, "persprog_alert_message_item_added_android");
        String addedItem = String.format(alertMessage, itemLabel);
        String title = Localization.getLocalizedValue(context, "favorites_action_show_android");
        String goTitle = String.format(title, itemLabel);
        new AlertDialog.Builder(context)
                .setMessage(addedItem)
                .setPositiveButton(Localization.getLocalizedValue(context, "general_alert_button_ok"), null)
                .setNegativeButton(goTitle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent();
                        // Carries the item's event id to the favorites screen opened by the
                        // negative button.
                        intent.putExtra("eventid", item.get("eventid"));
                        FormNavigator.navigateToClassName(fragment.getActivity(), intent, FormNavigator.FAVORITES_ACTIVITY, itemLabel);
                    }
                }).show();
    }
    @Override
    public void onClick(View view) {
        // The toggle is gated on a saved email; with none, the dialog's confirm callback takes
        // over.
        if(EmailConfirmDialog.getSavedEmail(context) == null)
            new EmailConfirmDialog(context, this, "general_alert_label_need_email_confbag").show();
        else
            toggleFavorite();
    }

    @Override
    public void onConfirmed() {
        // Reached only through the email dialog, and then behaves exactly like a click made with a
        // saved email.
        toggleFavorite();
    }

    public void attachButton(View view){
        // When the check fails, no button is added and earlier clicks or refreshes stay no-ops.
        if(isFavoritesEnabled()){
            String title = buildLabel();
            button = ViewStyler.addActionButton(view, title, this, ViewStyler.iconDrawable(fragment.getActivity(), R.drawable.icon_favorites, ThemeColors.getColor("actionImageOverlayColor")));
        }
    }

    /**
     * Adds the favorite button to the view as an overlay button.
     * @param view view to add button onto
     */
    public void attachOverlayButton(View view){
        // Same gating as attachButton; only the way the button is placed on the view differs.
        if(isFavoritesEnabled()){
            String title = buildLabel();
            button = ViewStyler.addOverlayButton(view, title, this, ViewStyler.iconDrawable(fragment.getActivity(), R.drawable.icon_favorites, ThemeColors.getColor("actionImageOverlayColor")));
        }
    }
}
