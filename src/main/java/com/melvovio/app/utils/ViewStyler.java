/*
 * Applies the theme from ThemeColors to views: it tints drawables, sets the theme font across a
 * view tree, colours views by id, builds pressed-state and button backgrounds, and styles the
 * action bar, status bar and loading bars. It also appends detail-screen rows (Cell, Separator,
 * nested layouts) to the root's R.id.container, or to the root itself, so rows appear in the order
 * of the calls. addMetaLinks and loadMetaValues turn database rows into such rows. Theme values
 * are read when each method runs, so a view styled earlier keeps its old look after a theme
 * change.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.Separator;

import java.util.ArrayList;
import java.util.List;

/**
 * Styles views with the theme from ThemeColors and builds the rows of the detail screens. Many
 * names lead to the same job; the first method of each section does it, the others delegate.
 */
public class ViewStyler {

	/**
	 * Tags the single banner view so showBanner reuses it and hideBanner can find it; each content
	 * view holds at most one banner.
	 */
	private static final String BANNER_TAG = "viewstyler_banner";

	/*
	 * Tinted icons. The drawable is not mutated, so the tint also reaches the other users of the
	 * same resource, e.g. the pager markers and the touch-id image tinted before they are shown.
	 */
	public static Drawable tintDrawable(Context context, int resId, int color) {
		return tintDrawable(ContextCompat.getDrawable(context, resId), color);
	}

	/**
	 * A null drawable is returned unchanged, so callers get null back rather than an exception.
	 */
	public static Drawable tintDrawable(Drawable drawable, int color) {
		if (drawable != null) {
			// SRC_ATOP paints the colour over the drawable's opaque pixels only, keeping its shape
			// and transparency while replacing its colours.
			drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		}
		return drawable;
	}

	public static Drawable tint(Drawable drawable, int color) {
		return tintDrawable(drawable, color);
	}

	public static Drawable tint(Context context, int resId, int color) {
		return tintDrawable(context, resId, color);
	}

	public static Drawable getTintedDrawable(Context context, int resId, int color) {
		return tintDrawable(context, resId, color);
	}

	public static Drawable tintedIcon(Context context, int resId, int color) {
		return tintDrawable(context, resId, color);
	}

	public static Drawable loadTintedDrawable(Context context, int resId, int color) {
		return tintDrawable(context, resId, color);
	}

	public static Drawable tintIcon(Context context, int resId, int color) {
		return tintDrawable(context, resId, color);
	}

	public static Drawable iconDrawable(Context context, int resId, int color) {
		return tintDrawable(context, resId, color);
	}

	public static Drawable createIcon(Context context, int resId, int color) {
		return tintDrawable(context, resId, color);
	}

	public static Drawable getIconDrawable(Context context, int resId, int color) {
		return tintDrawable(context, resId, color);
	}

	public static Drawable createTintedIcon(Context context, int resId, int color) {
		return tintDrawable(context, resId, color);
	}

	public static Drawable tintedDrawable(Context context, int resId, int color) {
		return tintDrawable(context, resId, color);
	}

	public static Drawable styleIcon(Context context, int resId, int color) {
		return tintDrawable(context, resId, color);
	}

	public static Drawable getStyledIcon(Context context, int resId, int color) {
		return tintDrawable(context, resId, color);
	}

	public static Drawable getColoredDrawable(Context context, int resId, int color) {
		return tintDrawable(context, resId, color);
	}

	public static Drawable getTintedIcon(Context context, int resId, int color) {
		return tintDrawable(context, resId, color);
	}

	public static Drawable applyIconColor(Context context, int resId, int color) {
		return tintDrawable(context, resId, color);
	}

	public static Drawable applyIconTint(Context context, int resId, int color) {
		return tintDrawable(context, resId, color);
	}

	public static Drawable applyMarkerColor(Context context, int resId, int color) {
		return tintDrawable(context, resId, color);
	}

	public static Drawable applyMarkerStyle(Context context, int resId, int color) {
		return tintDrawable(context, resId, color);
	}

	public static Drawable getInstance(Context context, int resId, int color) {
		return tintDrawable(context, resId, color);
	}

	public static Drawable createIconDrawable(Context context, int resId, int color) {
		return tintDrawable(context, resId, color);
	}

	/*
	 * Fonts: a TextView, or every TextView inside a ViewGroup, gets the theme's font when it has
	 * one; colours set by the caller are kept.
	 */
	public static void applyStyle(View view) {
		// Descends into every child of a ViewGroup, so calling this on a screen's root styles
		// every TextView in it, including Buttons. A null view matches neither branch and is left
		// alone.
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				applyStyle(group.getChildAt(i));
			}
		} else if (view instanceof TextView) {
			// Read for each TextView; ThemeColors keeps its values per event, so this is a map
			// lookup rather than a database read.
			String font = ThemeColors.getThemeValue("font");
			if (font != null) {
				TextView textView = (TextView) view;
				Typeface current = textView.getTypeface();
				// Keeps the current bold or italic style and changes only the family. A TextView
				// with no typeface set counts as NORMAL.
				textView.setTypeface(Typeface.create(font, current == null ? Typeface.NORMAL : current.getStyle()));
			}
		}
	}

	public static void styleText(View view) {
		applyStyle(view);
	}

	public static void style(View view) {
		applyStyle(view);
	}

	public static void applyTextStyle(View view) {
		applyStyle(view);
	}

	public static void styleTextView(View view) {
		applyStyle(view);
	}

	public static void applyFont(View view) {
		applyStyle(view);
	}

	public static void applyStyles(View view) {
		applyStyle(view);
	}

	public static void styleViews(View view) {
		applyStyle(view);
	}

	public static void styleGroup(View view) {
		applyStyle(view);
	}

	public static void applyTheme(View view) {
		applyStyle(view);
	}

	public static void applyDefaults(View view) {
		applyStyle(view);
	}

	public static void styleCell(View view) {
		applyStyle(view);
	}

	public static void styleView(View view) {
		applyStyle(view);
	}

	public static void styleView(int id, View root) {
		// When no view has the id, findViewById yields null and applyStyle does nothing.
		applyStyle(root.findViewById(id));
	}

	/*
	 * Colours by view id: a TextView gets the text colour, an ImageView the tint, any other view
	 * the background.
	 */
	public static void applyColorById(int id, int color, View root) {
		View view = root.findViewById(id);
		// The order matters: a Button is a TextView and gets a text colour, an ImageButton is an
		// ImageView and gets a tint, and layouts get a background. A missing id does nothing.
		if (view instanceof TextView) {
			((TextView) view).setTextColor(color);
		} else if (view instanceof ImageView) {
			((ImageView) view).setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		} else if (view != null) {
			view.setBackgroundColor(color);
		}
	}

	public static void applyTextColor(int id, int color, View root) {
		applyColorById(id, color, root);
	}

	public static void style(int id, int color, View root) {
		applyColorById(id, color, root);
	}

	public static void styleTextById(int id, int color, View root) {
		applyColorById(id, color, root);
	}

	public static void setTextColor(int id, int color, View root) {
		applyColorById(id, color, root);
	}

	public static void applyColor(int id, int color, View root) {
		applyColorById(id, color, root);
	}

	public static void styleViewById(int id, int color, View root) {
		applyColorById(id, color, root);
	}

	public static void tintViewById(int id, int color, View root) {
		applyColorById(id, color, root);
	}

	public static void styleButtonById(int id, int color, View root) {
		applyColorById(id, color, root);
	}

	public static void styleImageById(int id, int color, View root) {
		applyColorById(id, color, root);
	}

	public static void tintTextById(int id, int color, View root) {
		applyColorById(id, color, root);
	}

	public static void applyTextColorById(int id, int color, View root) {
		applyColorById(id, color, root);
	}

	public static void setButtonTextColor(int id, int color, View root) {
		applyColorById(id, color, root);
	}

	public static void styleTextColor(int id, int color, View root) {
		applyColorById(id, color, root);
	}

	/**
	 * Unlike applyColorById, this always sets the background, even on a TextView or ImageView.
	 */
	public static void applyBackground(int id, int color, View root) {
		View view = root.findViewById(id);
		if (view != null) {
			view.setBackgroundColor(color);
		}
	}

	/*
	 * Texts by view id
	 */
	public static void setTextById(int id, CharSequence text, View root) {
		// The id must name a TextView or be absent; any other view type makes this cast throw
		// ClassCastException.
		TextView view = (TextView) root.findViewById(id);
		if (view != null) {
			view.setText(text);
		}
	}

	public static void setText(int id, CharSequence text, View root) {
		setTextById(id, text, root);
	}

	public static void styleText(int id, CharSequence text, View root) {
		setTextById(id, text, root);
		// Styles after setting the text; with a missing id both steps do nothing.
		applyStyle(root.findViewById(id));
	}

	/**
	 * Sets an empty string rather than null.
	 */
	public static void clearText(int id, View root) {
		setTextById(id, "", root);
	}

	public static void hideById(int id, View root) {
		View view = root.findViewById(id);
		if (view != null) {
			view.setVisibility(View.GONE);
		}
	}

	public static void hideView(int id, View root) {
		hideById(id, root);
	}

	/**
	 * Sets the texts of the TextViews inside the view, in layout order.
	 */
	public static void applyLabels(View view, String[] labels) {
		// TextViews are gathered depth first in child order and paired with labels by index. With
		// three TextViews and two labels, the third keeps its text; extra labels are ignored.
		List<TextView> textViews = new ArrayList<>();
		collectTextViews(view, textViews);
		for (int i = 0; i < labels.length && i < textViews.size(); i++) {
			textViews.get(i).setText(labels[i]);
		}
	}

	private static void collectTextViews(View view, List<TextView> result) {
		if (view instanceof TextView) {
			result.add((TextView) view);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTextViews(group.getChildAt(i), result);
			}
		}
	}

	/**
	 * A colour of its own for each name, so a profile without a picture is still told apart.
	 */
	public static void applyHeaderColor(View header, String seed) {
		// String.hashCode is fixed for a given text, so the same name always gets the same colour;
		// a null name gets hue 0.
		int hash = seed == null ? 0 : seed.hashCode();
		// Masking off the sign bit keeps the remainder in 0..359. For example, a hash of -1
		// becomes 2147483647, and 2147483647 % 360 gives hue 127. The fixed saturation and value
		// give every header the same strength of colour.
		float hue = (hash & 0x7fffffff) % 360;
		header.setBackgroundColor(Color.HSVToColor(new float[]{hue, 0.45f, 0.75f}));
	}

	/*
	 * Backgrounds
	 */

	/**
	 * A row background that shows the theme's highlight while pressed.
	 */
	public static Drawable defaultBackground() {
		// A StateListDrawable uses the first state set that matches. The empty set matches every
		// state, so it must be added last or the pressed colour would never show. A new drawable
		// is built per call so that each row keeps its own pressed state.
		StateListDrawable background = new StateListDrawable();
		background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(ThemeColors.getColor("tableviewHighlight")));
		background.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
		return background;
	}

	public static Drawable cellBackground() {
		return defaultBackground();
	}

	public static Drawable getCellBackground() {
		return defaultBackground();
	}

	public static Drawable getRowBackground() {
		return defaultBackground();
	}

	public static Drawable getBackgroundDrawable() {
		return defaultBackground();
	}

	public static Drawable createBackground() {
		return defaultBackground();
	}

	public static Drawable getButtonBackground() {
		// Built fresh on each call in the current button colour, with a 4 dp corner radius
		// converted by dp().
		GradientDrawable background = new GradientDrawable();
		background.setColor(ThemeColors.getColor("buttonBackgroundColor"));
		background.setCornerRadius(dp(4));
		return background;
	}

	public static Drawable colorDrawable(int color) {
		return new ColorDrawable(color);
	}

	public static Drawable createBackground(int color) {
		return colorDrawable(color);
	}

	public static Drawable createBackgroundDrawable(int color) {
		return colorDrawable(color);
	}

	public static Drawable loadDrawable(int color) {
		return colorDrawable(color);
	}

	/*
	 * Rows of the detail screens. They go into the view's R.id.container, or into the view itself
	 * when it has none.
	 */
	private static ViewGroup container(View root) {
		// findViewById also checks root itself. Without a ViewGroup with R.id.container, root is
		// used and must itself be a ViewGroup, or the cast throws.
		View container = root.findViewById(R.id.container);
		return (ViewGroup) (container instanceof ViewGroup ? container : root);
	}

	/**
	 * With no icon and no left-icon request, the text-only Cell constructor is used. Otherwise the
	 * icon constructor is used, even with a null icon when leftIcon is set. Spanned text such as
	 * Html.fromHtml output keeps its formatting; any other CharSequence is flattened with
	 * toString, and null stays null.
	 */
	private static Cell buildCell(Context context, CharSequence text, View.OnClickListener listener, Drawable icon, boolean leftIcon) {
		Cell cell;
		if (text instanceof Spanned) {
			cell = icon == null && !leftIcon ? new Cell(context, (Spanned) text) : new Cell(context, (Spanned) text, icon, leftIcon);
		} else {
			String string = text == null ? null : text.toString();
			cell = icon == null && !leftIcon ? new Cell(context, string) : new Cell(context, string, icon, leftIcon);
		}
		// A null listener leaves the cell's own click handling as it is.
		if (listener != null) {
			cell.setOnClickListener(listener);
		}
		return cell;
	}

	public static Cell addCell(View root, CharSequence text, View.OnClickListener listener, Drawable icon, boolean leftIcon) {
		Cell cell = buildCell(root.getContext(), text, listener, icon, leftIcon);
		// Appended at the end, so rows appear in the order of the calls.
		container(root).addView(cell);
		return cell;
	}

	public static Cell createActionCell(View root, CharSequence text, View.OnClickListener listener, Drawable icon) {
		return addCell(root, text, listener, icon, false);
	}

	public static Cell addButton(View root, CharSequence text, View.OnClickListener listener, Drawable icon) {
		return createActionCell(root, text, listener, icon);
	}

	public static Cell addActionRow(View root, CharSequence text, View.OnClickListener listener, Drawable icon) {
		return createActionCell(root, text, listener, icon);
	}

	public static Cell addRow(View root, CharSequence text, View.OnClickListener listener, Drawable icon) {
		return createActionCell(root, text, listener, icon);
	}

	public static Cell addActionButton(View root, CharSequence text, View.OnClickListener listener, Drawable icon) {
		return createActionCell(root, text, listener, icon);
	}

	public static Cell createActionItem(View root, CharSequence text, View.OnClickListener listener, Drawable icon) {
		return createActionCell(root, text, listener, icon);
	}

	public static Cell addOverlayButton(View root, CharSequence text, View.OnClickListener listener, Drawable icon) {
		return createActionCell(root, text, listener, icon);
	}

	public static Cell applyFlag(View root, CharSequence text, View.OnClickListener listener, Drawable icon) {
		return createActionCell(root, text, listener, icon);
	}

	public static Cell createCell(View root, CharSequence text, View.OnClickListener listener, Drawable icon) {
		return createActionCell(root, text, listener, icon);
	}

	/**
	 * In the agenda layout the icon sits left of the text.
	 */
	public static Cell createAgendaCell(View root, CharSequence text, View.OnClickListener listener, Drawable icon) {
		return addCell(root, text, listener, icon, true);
	}

	public static Cell addActionItem(View root, CharSequence text, View.OnClickListener listener, Drawable icon) {
		return createAgendaCell(root, text, listener, icon);
	}

	public static Cell createCell(View root, CharSequence text) {
		return addCell(root, text, null, null, false);
	}

	public static Cell addTextCell(View root, CharSequence text) {
		return createCell(root, text);
	}

	public static Cell addDescription(View root, CharSequence text) {
		return createCell(root, text);
	}

	public static void setDescription(View root, String html) {
		createCell(root, Html.fromHtml(html));
	}

	/**
	 * A row showing HTML text.
	 */
	public static Cell createTextCell(View root, String html) {
		return createCell(root, Html.fromHtml(html));
	}

	public static Cell createTextCell(View root, String html, boolean leftIcon, int textSize) {
		Cell cell = addCell(root, Html.fromHtml(html), null, null, leftIcon);
		// A textSize of 0 or below keeps the cell's own size; otherwise
		// TextView.setTextSize(float) reads it as sp.
		if (cell.textView != null && textSize > 0) {
			cell.textView.setTextSize(textSize);
		}
		return cell;
	}

	/**
	 * A row limited to maxLines lines when that is above 0.
	 */
	public static Cell makeCell(View root, CharSequence text, View.OnClickListener listener, int maxLines, Drawable icon) {
		Cell cell = createActionCell(root, text, listener, icon);
		// maxLines of 0 or below leaves the row without a line limit.
		if (maxLines > 0 && cell.textView != null) {
			cell.setMaxLines(maxLines);
		}
		return cell;
	}

	/**
	 * A row for a list; the caller places it.
	 */
	public static Cell createListCell(ViewGroup parent, CharSequence text, View.OnClickListener listener, Drawable icon) {
		// Adds straight to parent, without the R.id.container lookup done by addCell.
		Cell cell = buildCell(parent.getContext(), text, listener, icon, false);
		parent.addView(cell);
		return cell;
	}

	public static void addChildView(View root, View child) {
		container(root).addView(child);
	}

	public static void insertCell(View root, View child) {
		addChildView(root, child);
	}

	public static void addSectionHeader(String title, View root) {
		// The section header is a Separator showing the title, appended like any other row.
		addChildView(root, new Separator(root.getContext(), title));
	}

	/**
	 * The new vertical layout is appended to root's container and returned. Passing it as root to
	 * addCell then fills it, because it has no R.id.container of its own.
	 */
	public static LinearLayout createContainer(View root) {
		LinearLayout layout = new LinearLayout(root.getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		addChildView(root, layout);
		return layout;
	}

	public static LinearLayout wrapInLayout(View root) {
		return createContainer(root);
	}

	/*
	 * Extra values of an item: the "metavalues" rows of its type and id. Links become rows that
	 * open them, texts and HTML become text rows.
	 */
	public static void addModuleActions(Fragment fragment, String type, String id, View root) {
		addMetaLinks(fragment, type, id, root, false);
	}

	private static void addMetaLinks(final Fragment fragment, String type, String id, View root, boolean agendaMode) {
		// Uses the where-clause form of queryAll, with the type and id bound as arguments.
		List<DataRow> rows = DatabaseHelper.queryAll("metavalues", "parentType = ? AND parentId = ?", new String[]{type, id});
		for (DataRow row : rows) {
			final String value = row.getString("value", "");
			// Rows with a blank value are skipped for every kind.
			if (TextHelper.isBlank(value)) {
				continue;
			}
			String name = row.getString("name", "");
			String kind = row.getString("type", "");
			// Kinds are matched exactly and case-sensitively; rows of any other kind add nothing.
			if (kind.equals("url")) {
				View.OnClickListener open = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						IntentUtils.openUrl(fragment, value);
					}
				};
				// The label is the name, or the URL itself when the name is blank. Only link rows
				// get the pressed highlight background.
				Cell cell = addCell(root, TextHelper.isBlank(name) ? value : name, open, null, agendaMode);
				cell.setBackgroundDrawable(defaultBackground());
			} else if (kind.equals("text")) {
				// With a blank name only the value is shown; otherwise the name and the value go
				// on separate lines.
				addCell(root, TextHelper.isBlank(name) ? value : name + "\n" + value, null, null, agendaMode);
			} else if (kind.equals("html")) {
				// The name is shown in bold above the value, with both passed through
				// Html.fromHtml.
				addCell(root, Html.fromHtml(TextHelper.isBlank(name) ? value : "<b>" + name + "</b><br/>" + value), null, null, agendaMode);
			}
		}
	}

	public static void addCommonActions(Fragment fragment, String type, String id, View root, boolean agendaMode) {
		addMetaLinks(fragment, type, id, root, agendaMode);
	}

	public static void bindModuleView(Fragment fragment, String type, String id, View root) {
		addModuleActions(fragment, type, id, root);
	}

	public static void applyScreenStyle(Fragment fragment, String type, String id, View root) {
		addModuleActions(fragment, type, id, root);
	}

	public static void setupActions(Fragment fragment, String registrantId, View root) {
		// The metavalues parent type used here is "registrant".
		addModuleActions(fragment, "registrant", registrantId, root);
	}

	/**
	 * Rows of name and value from a table of extra values, e.g. "registrantmetavalue" by
	 * "registrantid". Empty values are left out unless showEmpty is set.
	 */
	public static void loadMetaValues(Fragment fragment, String table, String column, String id, View root, boolean showEmpty) {
		// Uses the column-and-value form of queryAll, so table and column pick both the source and
		// the filter.
		for (DataRow row : DatabaseHelper.queryAll(table, column, id)) {
			String value = row.getString("value", "");
			// With showEmpty set, blank values still add a row: the name on its own line, or an
			// empty row if the name is blank too.
			if (!showEmpty && TextHelper.isBlank(value)) {
				continue;
			}
			String name = row.getString("name", "");
			addCell(root, TextHelper.isBlank(name) ? value : name + "\n" + value, null, null, false);
		}
	}

	public static void addMetaValues(Fragment fragment, String table, String column, String id, View root, boolean showEmpty) {
		loadMetaValues(fragment, table, column, id, root, showEmpty);
	}

	/*
	 * Buttons
	 */

	/**
	 * Gives the button of the fragment's view its icon, label and action, in the theme's button
	 * colours.
	 */
	public static void setupButton(Fragment fragment, int id, int iconResId, String label, View.OnClickListener listener) {
		// Needs the fragment's view to exist, which means after onCreateView, and to contain the
		// id; otherwise a null view makes a later call throw.
		View button = fragment.getView().findViewById(id);
		Drawable icon = tintDrawable(fragment.getActivity(), iconResId, ThemeColors.getColor("textcolorButtons"));
		// An ImageView gets only the tinted icon. A TextView, including a Button, gets the label,
		// the button text colour, and the icon on its left.
		if (button instanceof ImageView) {
			((ImageView) button).setImageDrawable(icon);
		} else if (button instanceof TextView) {
			TextView textView = (TextView) button;
			textView.setText(label);
			textView.setTextColor(ThemeColors.getColor("textcolorButtons"));
			textView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		}
		// The label also becomes the content description, so an image-only button still has text
		// for accessibility services.
		button.setContentDescription(label);
		// Replaces any background the layout gave the button.
		button.setBackgroundDrawable(getButtonBackground());
		button.setOnClickListener(listener);
	}

	public static void styleButton(Fragment fragment, int id, int iconResId, String label, View.OnClickListener listener) {
		setupButton(fragment, id, iconResId, label, listener);
	}

	/*
	 * Screens
	 */

	/**
	 * The action bar and status bar in the theme's navigation bar colour.
	 */
	public static void styleActivity(Activity activity) {
		int navbarColor = ThemeColors.getColor("navbarColor");
		// Only an AppCompatActivity that has a support action bar gets it coloured; other
		// activities get only the status bar.
		if (activity instanceof AppCompatActivity) {
			ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
			if (actionBar != null) {
				actionBar.setBackgroundDrawable(new ColorDrawable(navbarColor));
			}
		}
		// Window.setStatusBarColor exists only from API 21, so older devices keep their default
		// status bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			float[] hsv = new float[3];
			Color.colorToHSV(navbarColor, hsv);
			// Darkens the colour by cutting its value to 80 % while keeping hue and saturation;
			// for example, a value of 1.0 becomes 0.8.
			hsv[2] *= 0.8f;
			activity.getWindow().setStatusBarColor(Color.HSVToColor(hsv));
		}
	}

	public static void apply(Activity activity) {
		styleActivity(activity);
	}

	public static void applyStyle(Activity activity) {
		styleActivity(activity);
	}

	public static void styleLoadingBar(Activity activity, View loadingBar) {
		int color = ThemeColors.getColor("buttonBackgroundColor");
		// A ProgressBar gets its spinner recoloured. SRC_IN replaces the colour of its opaque
		// pixels. Any other view gets a plain background instead.
		if (loadingBar instanceof ProgressBar) {
			Drawable drawable = ((ProgressBar) loadingBar).getIndeterminateDrawable();
			if (drawable != null) {
				drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
			}
		} else {
			loadingBar.setBackgroundColor(color);
		}
	}

	/*
	 * Banner over the top of the screen, e.g. for "no internet".
	 */
	public static void showBanner(Context context, String text, int color) {
		// Any other context is ignored silently, because a banner needs an activity's content
		// view.
		if (!(context instanceof Activity)) {
			return;
		}
		ViewGroup content = (ViewGroup) ((Activity) context).findViewById(android.R.id.content);
		// Found by tag, so repeated calls update one banner's text and colour instead of stacking
		// new ones.
		TextView banner = (TextView) content.findViewWithTag(BANNER_TAG);
		if (banner == null) {
			banner = new TextView(context);
			banner.setTag(BANNER_TAG);
			banner.setGravity(Gravity.CENTER);
			banner.setTextColor(Color.WHITE);
			int padding = dp(8);
			banner.setPadding(padding, padding, padding, padding);
			// Added last to the content frame, with gravity TOP, so it is drawn over the top of
			// the layout and covers it rather than pushing it down.
			content.addView(banner, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
		}
		banner.setText(text);
		banner.setBackgroundColor(color);
	}

	public static void hideBanner(Context context) {
		if (!(context instanceof Activity)) {
			return;
		}
		ViewGroup content = (ViewGroup) ((Activity) context).findViewById(android.R.id.content);
		View banner = content.findViewWithTag(BANNER_TAG);
		// Removing a banner that is not there is a no-op, so hideBanner can be called on every
		// state change.
		if (banner != null) {
			content.removeView(banner);
		}
	}

	public static void showMessage(Context context, String text, int color) {
		showBanner(context, text, color);
	}

	public static void hideMessage(Context context) {
		hideBanner(context);
	}

	public static void dismissMessage(Context context) {
		hideBanner(context);
	}

	/*
	 * Units
	 */
	public static int dp(int dp) {
		// Uses the system display metrics rather than an activity's, and rounds to the nearest
		// pixel. At density 2.0, dp(8) gives 16; at density 1.5, dp(3) gives 4.5, which rounds to
		// 5.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics()));
	}

	public static int dpToPx(int dp) {
		return dp(dp);
	}

	public static int dpToPixels(int dp) {
		return dp(dp);
	}

	public static void log(String message) {
		// Logged at verbose level under the tag "ViewStyler".
		Log.v("ViewStyler", message);
	}
}
