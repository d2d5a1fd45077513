/*
 * Shows one level of a group hierarchy as a list. The list holds the child groups of a group plus
 * the exhibitors, catalog entries, speakers and attendees linked to it through groupitems, with
 * premium-tagged items placed first under a header. onActivityCreated reads the fragment arguments
 * into type, typeId and eventId, and the query builders, menu setup, analytics and click handler
 * all read those fields, so they depend on it having run first. Every query is assembled as an SQL
 * string whose rows carry the same seven columns and an id of the form "kind:id", so the parts can
 * be joined with UNION and the kind can later be split off to route a tap. The options menu can
 * add an exhibitor launcher shortcut and, when exhibitors in the group have map coordinates, a
 * floor plan action.
 */
package com.melvovio.app.modules.grouplist;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseListFragment;
import com.melvovio.app.utils.FormNavigator;
import com.melvovio.app.utils.AnalyticsTracker;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.ItemLoader;
import com.melvovio.app.utils.ListItem;
import com.melvovio.app.utils.locale.Localization;
import com.melvovio.app.utils.ModuleLoader;
import com.melvovio.app.utils.TextHelper;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.views.SearchMenu;

import java.util.ArrayList;
import java.util.List;

public class GroupListFragment extends BaseListFragment {

    /**
     * type is "parentid" when typeId names a group whose children are listed; any other value is
     * treated as an item table name, and typeId is then the id of an item in that table.
     */
    private String type, typeId, eventId;
    private boolean showExhibitorMenu;
    /**
     * Both menu ids are fixed numbers so that onOptionsItemSelected can recognise the items added
     * in onCreateOptionsMenu; they only need to differ from each other and from the search menu's
     * ids.
     */
    private final int launcherMenuId = 3231;
    private final int floorPlanMenuId = 49843;


    @Override
    public void onResume() {
        super.onResume();
        // type is only set in onActivityCreated, which runs before onResume.
        // A launcher tile passes its launcher id; a child group opened from the list has none.
        String launcherId = getArguments().getString("launcherid", null);
        // A null launcherId with any type other than "parentid" falls into the else branch and is
        // tracked as a launcher page with a null id.
        if (launcherId == null && type.equals("parentid")) {
            AnalyticsTracker.instance.trackPage("group", typeId);
        }
        else {
            AnalyticsTracker.instance.trackPage("launcher", launcherId);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Requests options menu callbacks; without this, onCreateOptionsMenu would never add the
        // search, exhibitor and floor plan items.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        SearchMenu searchMenu = new SearchMenu(this);
        searchMenu.setupSearchMenu(menu, inflater);

        if (showExhibitorMenu) {
            // The shortcut's title comes from the first launcher row with module type 2, the same
            // row that onOptionsItemSelected reads again to navigate.
            DataRow launcher = DatabaseHelper.queryFirst("launchers", "moduletypeid", "2");
            MenuItem item = menu.add(0, launcherMenuId, 0, launcher.getString("title", ""));
            item.setIcon(ViewStyler.tintIcon(getActivity(), R.drawable.icon_exhibitors, ThemeColors.getColor("navigationColor")));

            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        // The floor plan action is offered only when listing a group's children, since the count
        // query filters on groupitems.groupid == typeId.
        if(type.equals("parentid")) {
            // Counts exhibitors in this group that have both x1 and y1 nonzero, that is,
            // exhibitors with a position on a map; COUNT(*) always yields one row, so get(0) has a
            // row to read.
            String sql = String.format("SELECT COUNT(*) AS count FROM groupitems INNER JOIN exhibitors ON exhibitors.id == groupitems.itemid AND groupitems.itemtable == 'exhibitor' WHERE exhibitors.x1 != 0 AND exhibitors.y1 != 0 AND groupitems.groupid == '%1$s' ", typeId);
            DataRow floorPlanCount = DatabaseHelper.queryRaw(sql).get(0);
            // The count comes back as a string, so a group with no placed exhibitors compares
            // equal to "0" and gets no floor plan item.
            if(!floorPlanCount.getString("count").equals("0")) {
                DataRow floorPlan = DatabaseHelper.queryFirst("launchers", "moduletypeid", "72");

                // Fall back to the launcher with module type 5 when module type 72 has no title
                if(!floorPlan.hasValue("title")) {
                    floorPlan = DatabaseHelper.queryFirst("launchers", "moduletypeid", "5");
                }


                // The title is the localized "show on" prefix followed by the floor plan
                // launcher's title, joined by a space.
                MenuItem floorPlanMenu = menu.add(0, floorPlanMenuId, 0, Localization.getLocalizedValue(getActivity(), "group_action_show_on")+" "+floorPlan.getString("title"));
                floorPlanMenu.setIcon(ViewStyler.tintIcon(getActivity(), R.drawable.icon_floorplan, ThemeColors.getColor("navigationColor")));
                floorPlanMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
        }
     }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The launcher row is looked up again here and is not taken from the menu item, so the
        // title shown and the screen opened both come from the module type 2 row.
        if (item.getItemId() == launcherMenuId) {
            DataRow launcher = DatabaseHelper.queryFirst("launchers", "moduletypeid", "2");
            Intent i = new Intent();
            i.putExtra("eventid", launcher.getString("eventid"));
            FormNavigator.navigateToClassName(getActivity(), i, FormNavigator.launcherClass, launcher.getString("title"));
        }

        if(item.getItemId() == floorPlanMenuId) {
           // Uses the same filter as the count in onCreateOptionsMenu, but returns each distinct
           // map holding at least one placed exhibitor of this group.
           String sql = String.format("SELECT DISTINCT(mapid) FROM groupitems INNER JOIN exhibitors ON exhibitors.id == groupitems.itemid AND groupitems.itemtable == 'exhibitor' WHERE exhibitors.x1 != 0 AND exhibitors.y1 != 0 AND groupitems.groupid == '%1$s'", typeId);
            List<DataRow> maps = DatabaseHelper.queryRaw(sql);

            // More than one map opens a chooser, exactly one opens that map directly, and zero
            // does nothing. For example, exhibitors placed on maps 4 and 7 open the chooser, while
            // exhibitors placed only on map 4 open map 4.
            if(maps.size() > 1) {
                Intent intent = new Intent();
                intent.putExtra("groupid", new ArrayList<String>() {{ add(typeId); }});
                intent.putExtra("eventid", eventId);

                FormNavigator.navigateToClassName(getActivity(), intent, FormNavigator.groupMapsClass, getTitle());
            }
            else if(maps.size() == 1) {
                Intent intent = new Intent();
                // The single-map screen receives groupid as a list, as the chooser above does.
                intent.putExtra("groupid", new ArrayList<String>() {{ add(typeId); }});
                intent.putExtra("mapid", maps.get(0).getString("mapid"));

                intent.putExtra("eventid", eventId);

                FormNavigator.navigateToClassName(getActivity(), intent, FormNavigator.mapClass, getTitle());
            }


        }

        // Both custom items fall through to the base handler as well, so its result is what gets
        // returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView outlives the view hierarchy, so a second onCreateView reuses the inflated
        // layout and keeps its state.
        if (rootView == null) {
            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.listview, container, false);
        } else {
            // A reused view must first be removed from its old parent, because Android throws when
            // a view that already has a parent is added to another container.
            if (rootView.getParent() != null) ((ViewGroup) rootView.getParent()).removeView(rootView);
            // Records that this call returned an existing view and not a fresh inflation.
            viewRecreated = true;
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle data = getArguments();

        // The defaults make a fragment started without arguments list the children of group "0".
        type = data.getString("type", "parentid");
        typeId = data.getString("typeid", "0");

        eventId = data.getString("eventid");
        showExhibitorMenu = data.getBoolean("showExhiMenu", false);

        // Attaches the module that loadModule returns for id "2" with kind "list".
        ModuleLoader.attachModule(this, ModuleLoader.loadModule("2", "list", null));

        // Runs after the fields above are set, because every query builder reads type and typeId.
        populateList();
    }

    /**
     * Builds the adapter contents from two query passes: the premium rows first, then the groups
     * and ordinary items.
     */
    private void populateList() {
        ItemLoader.ItemTemplate template = new ItemLoader.ItemTemplate(
                "text", "sub1", "sub2", "premium", "img", false, null
        );
        // This template maps the premium column, unlike the second template, which passes null
        // there. When type is not "parentid", buildPremiumUnionQuery returns an empty string.
        ArrayList<Object> resultsPremium = ItemLoader.load(buildPremiumUnionQuery(), template, false);     // Get premium items

        template = new ItemLoader.ItemTemplate(
                "text", "sub1", "sub2", null, "img", false, null
        );
        // The ORDER BY that buildOrderedUnionQuery appends ends with "text", so the trailing
        // COLLATE NOCASE applies to that sort key and makes the alphabetical ordering
        // case-insensitive.
        ArrayList<Object> orderedResults = ItemLoader.load(
                TextHelper.joinWith(" UNION ", new String[] {
                        buildGroupsQuery(),                 // Get groups
                        buildOrderedUnionQuery()            // Get other items
                }) + " COLLATE NOCASE",
                template, true
        );

        ArrayList<Object> data = new ArrayList<Object>();
        // When premium rows exist, the premium title of the first row is inserted as a section
        // header ahead of them; the header is added only if that first element is a DataRow.
        if(resultsPremium.size() > 0) {
            Object item = resultsPremium.get(0);
            if(item.getClass() == DataRow.class)
            {
                data.add(((DataRow)item).getString("premium"));
            }
            data.addAll(resultsPremium);
        }
        data.addAll(orderedResults);

        ListItem.ListItemAdapter adapter;
        String type = "";
        // The first ListItem's kind, the part before the colon, decides the cell layout. A list
        // that begins with a group therefore keeps the default layout even if exhibitors follow.
        for (Object obj : data) {
            if(obj instanceof ListItem) {
                String typeAndId = ((ListItem)obj).getTypeAndId();
                type = typeAndId.split(":")[0];
                break;
            }
        }

        // The default placeholder image is used only when hasImages finds at least one image URL;
        // otherwise 0 is passed.
        adapter = new ListItem.ListItemAdapter(getActivity(), data, hasImages()?R.drawable.l_def_exhibitors:0);
        if(type.equalsIgnoreCase("exhibitor")) {
            adapter.setItemLayout(R.layout.cell_tcobject_rectangle);
        }
        else if(type.equalsIgnoreCase("catalog")) {
            adapter.setItemLayout(R.layout.cell_tcobject_square);
        }
        else if(type.equals("attendees")) {
            // For attendees the adapter is rebuilt with the attendee icon in place of the image
            // check result.
            adapter = new ListItem.ListItemAdapter(getActivity(), data, R.drawable.icon_attendee);
        }

        setListAdapter(adapter);
    }

    /**
     * Decides whether any row of this list will carry an image, so that the adapter knows whether
     * to reserve a placeholder.
     */
    private boolean hasImages() {
        List<DataRow> count;
        if(type.equals("parentid")) {
            // Adds up the non-empty image URLs of child groups and of the catalog, exhibitor and
            // attendee items in the group; SUM over the inner UNION produces a single total row.
            String sql = String.format("SELECT SUM(num) AS total FROM (" +
                    "SELECT COUNT(groups.imageurl) AS num FROM groups WHERE parentid = '%1$s' AND imageurl IS NOT NULL AND imageurl != '' " +
                    "UNION SELECT COUNT(catalog.imageurl) AS num FROM catalog INNER JOIN groupitems ON catalog.id = groupitems.itemid WHERE "+
                    " groupitems.groupid = '%1$s' AND imageurl IS NOT NULL AND imageurl != '' " +
                    "UNION SELECT COUNT(exhibitors.imageurl) AS num FROM exhibitors INNER JOIN groupitems ON exhibitors.id = groupitems.itemid WHERE "+
                    " groupitems.groupid = '%1$s' AND imageurl IS NOT NULL AND imageurl != '' " +
                    "UNION SELECT COUNT(attendees.imageurl) AS num FROM attendees INNER JOIN groupitems ON attendees.id = groupitems.itemid WHERE "+
                    " groupitems.groupid = '%1$s' AND imageurl IS NOT NULL AND imageurl != ''" +
                ")", typeId);
            count = DatabaseHelper.queryRaw(sql);
        }
        else {
            // For an item, counts the image URLs of the groups that contain it through groupitems.
            String sql = String.format("SELECT COUNT(groups.imageurl) AS total FROM groups INNER JOIN groupitems ON groupitems.groupid == groups.id AND groupitems.itemid == '%1$s' WHERE imageurl IS NOT NULL AND imageurl != ''", typeId);
            count = DatabaseHelper.queryRaw(sql);
        }

        // Compares the total as a string, so a total of "0" means no images.
        return !count.get(0).getString("total").equals("0");
    }

    private String buildPremiumUnionQuery() {
        String finalQuery = "";

        // Premium rows exist only for group listings; any other type yields an empty query.
        if(type.equals("parentid")) {
            String groupFilter = typeId;
            finalQuery += buildItemQueryFiltered("exhibitors", "exhibitor", "name", "booth", "", "imageurl", groupFilter, true);
            finalQuery += " UNION ";
            finalQuery += buildItemQueryFiltered("catalog", "catalog", "name", "", "", "imageurl", groupFilter, true);
            finalQuery += " UNION ";
            // The attendee text expression is expanded by buildItemQueryFiltered to
            // attendees.firstname || ' ' || attendees.name, which shows the full name.
            finalQuery += buildItemQueryFiltered("attendees", "attendees", "firstname || ' ' || attendees.name", "company", "", "imageurl", groupFilter, true);
        }

        return finalQuery;
    }

    private String buildGroupsQuery() {
        String finalQuery;
        // Both variants select id, text, sub1, sub2, img, order_value and premium in the same
        // order as buildItemQueryFiltered, which UNION requires.
        if(type.equals("parentid")) {
            finalQuery = "SELECT 'group:' || id AS id, name AS text, '' AS sub1, '' AS sub2, imageurl AS img, order_value +0 AS order_value, '' AS premium FROM groups WHERE parentid == '"+typeId+"' ";
        }
        else {
            // For an item, lists the groups that contain it, matching groupitems on both the item
            // table name and the item id.
            finalQuery = "SELECT 'group:' || groups.id AS id, groups.name AS text, '' AS sub1, '' AS sub2, groups.imageurl AS img, order_value +0 AS order_value, '' AS premium FROM groups INNER JOIN groupitems ON groupitems.groupid == groups.id"
                    + " AND groupitems.itemtable == '"+type+"' AND groupitems.itemid == '"+typeId+"' ";
        }

        return finalQuery;
    }

    private String buildOrderedUnionQuery() {
        String finalQuery = "";

        // Speakers appear here but not in the premium query, so they can only show up in the
        // ordinary section.
        if(type.equals("parentid")) {
            String groupFilter = typeId;
            finalQuery += buildItemQuery("exhibitors", "exhibitor", "name", "booth", "", "imageurl", groupFilter);
            finalQuery += " UNION ";
            finalQuery += buildItemQuery("catalog", "catalog", "name", "", "", "imageurl", groupFilter);
            finalQuery += " UNION ";
            finalQuery += buildItemQuery("speakers", "speaker", "name", "", "", "imageurl", groupFilter);
            finalQuery += " UNION ";
            finalQuery += buildItemQuery("attendees", "attendees", "firstname || ' ' || attendees.name", "company", "", "imageurl", groupFilter);
            // order_value +0 makes SQLite compare the values as numbers rather than text, so 10
            // sorts above 9, and ties are sorted by text.
            finalQuery += " ORDER BY order_value +0 DESC, text";
        }

        return finalQuery;
    }

    private String buildItemQuery(String tableName, String filterName, String textRow, String sub1Row, String sub2Row, String imgRow, String groupId) {
        return buildItemQueryFiltered(tableName, filterName, textRow, sub1Row, sub2Row, imgRow, groupId, false);
    }

    /**
     * Builds one SELECT over groupitems joined to tableName. %1$s is the table, %2$s the kind
     * prefix and the lowercase itemtable value, %3$s to %6$s the columns, and %7$s the group id.
     * For example, ("catalog", "catalog", "name", "", "", "imageurl", "12") selects 'catalog:' ||
     * catalog.id, catalog.name, '' for both subtitles and catalog.imageurl, for rows where groupid
     * is '12'.
     */
    private String buildItemQueryFiltered(String tableName, String filterName, String textRow, String sub1Row, String sub2Row, String imgRow, String groupId, boolean premium) {
        String constraints = "SELECT '%2$s:' || %1$s.id AS id";

        // An empty column name becomes an empty string literal, so every SELECT still has the same
        // columns for the UNION.
        if(!textRow.equals("")) {
            constraints += ", %1$s.%3$s AS text";
        }
        else {
            constraints += ", '' AS text";
        }
        if(!sub1Row.equals("")) {
            constraints += ", %1$s.%4$s AS sub1";
        }
        else {
            constraints += ", '' AS sub1";
        }
        if(!sub2Row.equals("")) {
            constraints += ", %1$s.%5$s AS sub2";
        }
        else {
            constraints += ", '' AS sub2";
        }
        if(!imgRow.equals("")) {
            constraints += ", %1$s.%6$s AS img";
        }
        else {
            constraints += ", '' AS img";
        }
        constraints += ", order_value +0 AS order_value";

        // Rows without a matching premium entry get an empty premium title.
        constraints += ", CASE WHEN premium.title IS NULL THEN '' ELSE premium.title END AS premium";

        constraints += " FROM groupitems ";
        constraints += "INNER JOIN %1$s ON %1$s.id == groupitems.itemid AND LOWER(groupitems.itemtable) == '%2$s' ";

        // With premium set, the INNER JOIN keeps only items that have a premium entry. Without it,
        // the LEFT OUTER JOIN keeps every item in the group and leaves the premium title empty
        // when none matches.
        if(premium) {
            if(type.equals("parentid")) {
                // For group listings, a premium entry counts when it targets this group, group "0"
                // or no group at all.
                constraints += "INNER JOIN premium ON premium.tableid == %1$s.id AND LOWER(premium.tablename) == '%2$s' AND (premium.groupid == '"+typeId+"' OR premium.groupid == '0' OR premium.groupid IS NULL) ";
            }
            else {
                constraints += "INNER JOIN premium ON premium.tableid == %1$s.id AND LOWER(premium.tablename) == '%2$s' ";
            }
        }
        else {
            if(type.equals("parentid")) {
                constraints += "LEFT OUTER JOIN premium ON premium.tableid == %1$s.id AND LOWER(premium.tablename) == '%2$s' AND (premium.groupid == '"+typeId+"' OR premium.groupid == '0' OR premium.groupid IS NULL)";
            }
            else {
                constraints += "LEFT OUTER JOIN premium ON premium.tableid == %1$s.id AND LOWER(premium.tablename) == '%2$s' ";
            }
        }

        constraints += "WHERE groupitems.groupid == '%7$s'";

        // typeId is concatenated directly into the premium join above, while the other values are
        // filled in here through the positional placeholders.
        return String.format(constraints, tableName, filterName, textRow, sub1Row, sub2Row, imgRow, groupId);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        Object obj = l.getItemAtPosition(position);
        if(obj instanceof ListItem) {
            ListItem item = (ListItem)obj;
            String typeAndId = item.getTypeAndId();

            // The kind and id come from splitting the item's "kind:id" string at the colon.
            String itemType = typeAndId.split(":")[0];
            String itemId = typeAndId.split(":")[1];

            // A group opens another instance of the group screen as a "parentid" listing of that
            // group, carrying over eventId.
            if(itemType.equals("group")) {
                Intent i = new Intent();
                i.putExtra("type", "parentid");
                i.putExtra("typeid", itemId);
                i.putExtra("eventid", eventId);

                // The group's loggingpath is forwarded only when the row has one.
                DataRow row = DatabaseHelper.queryFirst("groups", "id", itemId);
                if(row.hasValue("loggingpath")) {
                    i.putExtra("loggingpath", row.getString("loggingpath"));
                }
                FormNavigator.navigateToClassName(getActivity(), i, FormNavigator.groupClass, item.getTitle());
            }
            // Each item kind opens its own detail screen with just the item id and a localized
            // title; a kind not listed here does nothing when tapped.
            if (itemType.equals("exhibitor")) {
                Intent i = new Intent();
                i.putExtra("id", itemId);
                FormNavigator.navigateToClassName(getActivity(), i, FormNavigator.exhibitorClass, Localization.getLocalizedValue(getActivity(), "exhibitor_title_detail"));
            } else if(itemType.equals("catalog")) {
                Intent i = new Intent();
                i.putExtra("id", itemId);
                FormNavigator.navigateToClassName(getActivity(), i, FormNavigator.catalogClass, Localization.getLocalizedValue(getActivity(), "catalog_title_detail"));
            } else if(itemType.equals("speaker")) {
                Intent i = new Intent();
                i.putExtra("id", itemId);
                FormNavigator.navigateToClassName(getActivity(), i, FormNavigator.speakerClass, Localization.getLocalizedValue(getActivity(), "speaker_title_detail"));
            } else if(itemType.equals("places")) {
                Intent i = new Intent();
                i.putExtra("id", itemId);
                FormNavigator.navigateToClassName(getActivity(), i, FormNavigator.placesClass, Localization.getLocalizedValue(getActivity(), "place_title_detail"));
            }  else if(itemType.equals("attendees")) {
                Intent i = new Intent();
                i.putExtra("id", itemId);
                FormNavigator.navigateToClassName(getActivity(), i, FormNavigator.attendeeClass, Localization.getLocalizedValue(getActivity(), "attendee_title_detail"));
            }
        }
    }
}
