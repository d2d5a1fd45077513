package com.melvovio.app.utils;

import android.content.Context;
import android.content.Intent;

import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.loopdcontainer.TelratixAccessCodeActivity;
import com.melvovio.app.utils.locale.Localization;

public class DeepLinkRouter {

    /**
     * Returns null for a null context or link, and also when no branch below matches, e.g. a link
     * holding only groupid:7 without a launcher id.
     */
    public static FormNavigator.NavigationTarget resolveDeepLink(Context context, String link) {
        if(context == null || link == null) {
            return null;
        }

        // Only the side effect of getInstance is used here; its return value is dropped.
        DatabaseHelper.getInstance(context);
        FormNavigator.NavigationTarget target = null;

        String uriString = link;
        // A lone "/" is left as is, because substring(1) is skipped when the length is 1; it then
        // splits into no segments and no target is found.
        if(uriString.startsWith("/")) {
            if(uriString.length() > 1) {
                uriString = uriString.substring(1);
            }
        }

        // String.replace removes every occurrence of the scheme text, not just a leading one.
        if(uriString.startsWith("loopdevents://")) {
            uriString = uriString.replace("loopdevents://", "");
        }

        // Lowercasing happens before parsing, so keys are matched in lowercase and id values also
        // reach the resolvers lowercased, e.g. LauncherId:AB/DetailId:9 yields launcher id "ab"
        // and detail id "9".
        uriString = uriString.toLowerCase();

        String launcherId = null;
        String groupId = null;
        String detailId = null;
        String accessCode = null;
        String tab = null;
        String[] parts = splitPath(uriString);
        // Later segments with the same key overwrite earlier ones, the last colon-free segment
        // becomes the tab, and segments with any other key:value prefix are ignored; an empty
        // segment from a double slash has no colon and can be taken as the tab.
        for(String arg : parts) {
            if(arg.startsWith("accesscode:")) {
                accessCode = arg.replace("accesscode:", "");
            } else if(arg.startsWith("launcherid:")) {
                launcherId = arg.replace("launcherid:", "");
            } else if(arg.startsWith("groupid:")) {
                groupId = arg.replace("groupid:", "");
            } else if(arg.startsWith("detailid:")) {
                detailId = arg.replace("detailid:", "");
            } else if(!arg.contains(":")) {
                tab = arg;
            }
        }

        // Branch order sets precedence: access code first, then a bare launcher id, then detail
        // over group over tab, e.g. launcherid:3/groupid:8/detailid:2 goes to the detail branch
        // and the group id is ignored.
        if(accessCode != null) {
            Intent intent = new Intent(context, TelratixAccessCodeActivity.class);
            intent.putExtra("accessCode", accessCode);
            target = new FormNavigator.NavigationTarget(intent, TelratixAccessCodeActivity.class.getCanonicalName(), null);
        } else if(launcherId != null && accessCode == null && groupId == null && detailId == null && tab == null) {
            target = LauncherRouter.getLauncherTarget(context, launcherId);
        } else if(launcherId != null && detailId != null) {
            target = resolveLauncherDetail(context, launcherId, detailId);
        } else if(launcherId != null && groupId != null) {
            target = resolveLauncherGroup(context, launcherId, groupId);
        } else if(launcherId != null && tab != null) {
            // The tab travels as an extra on the launcher's own intent, added only when
            // LauncherRouter returned a target.
            target = LauncherRouter.getLauncherTarget(context, launcherId);
            if(target != null) {
                target.intent.putExtra("tab", tab);
            }
        }

        return target;
    }

    /**
     * Neither the scheme is stripped nor the text lowercased here, so the prefix check is
     * case-sensitive: "/launcherId:12" gives true, while "/launcherid:12" and "launcherId:12/x"
     * give false.
     */
    public static boolean isLauncherLink(String link) {
        String uriString = link;

        if(uriString.startsWith("/")) {
            if(uriString.length() > 1) {
                uriString = uriString.substring(1);
            }
        }

        String[] parts = splitPath(uriString);
        return uriString.contains(":") && parts.length < 2 && parts.length > 0 && parts[0].startsWith("launcherId:");
    }

    /**
     * Uses the same single-segment test as isLauncherLink and returns the text after the prefix,
     * e.g. "/launcherId:12" gives "12"; any other shape gives null.
     */
    public static String getLauncherId(String link) {
        String uriString = link;

        if(uriString.startsWith("/")) {
            if(uriString.length() > 1) {
                uriString = uriString.substring(1);
            }
        }

        String[] parts = splitPath(uriString);
        if(uriString.contains(":") && parts.length < 2 && parts.length > 0 && parts[0].startsWith("launcherId:")) {
            return parts[0].replace("launcherId:", "");
        } else {
            return null;
        }
    }

    private static String[] splitPath(String link) {
        // String.split drops trailing empty strings, so "launcherid:4/" yields one segment and "/"
        // alone yields none.
        return link.split("/");
    }

    /**
     * Looks up the first launchers row with the given id and maps its moduletypeid to a target
     * class name; the detail id always rides along as the "id" extra, and every target gets the
     * localized exhibitor detail title.
     */
    private static FormNavigator.NavigationTarget resolveLauncherDetail(Context context, String launcherId, String detailId) {
        if(launcherId.equals("") || detailId.equals("")) {
            return null;
        }

        FormNavigator.NavigationTarget target = null;
        DataRow launcher = DatabaseHelper.queryFirst("launchers", "id", launcherId);
        String type = launcher.getString("moduletypeid", "");

        Intent intent = new Intent();
        intent.putExtra("id", detailId);
        String title = Localization.getLocalizedValue(context, "exhibitor_title_detail");

        // Stays null for any unlisted type, so the method then returns null.
        String targetClass = null;
        if(type.equals("1")) {
            targetClass = FormNavigator.typeOneTarget;
        } else if(type.equals("2")) {
            targetClass = FormNavigator.typeTwoTarget;
        } else if(type.equals("10")) {
            targetClass = FormNavigator.typeTenTarget;
        } else if(type.equals("14")) {
            targetClass = FormNavigator.typeFourteenTarget;
        } else if(type.equals("15")) {
            targetClass = FormNavigator.listTarget;
        } else if(type.equals("19")) {
            targetClass = FormNavigator.typeNineteenTarget;
        } else if(type.equals("21")) {
            // Type 21 picks the session target only when the launcher row carries an event id.
            if(launcher.hasValue("eventid")) {
                targetClass = FormNavigator.sessionTarget;
            } else {
                targetClass = FormNavigator.typeTwentyOneFallbackTarget;
            }
        } else if(type.equals("24")) {
            targetClass = FormNavigator.listTarget;
        } else if(type.equals("25")) {
            targetClass = FormNavigator.listTarget;
        } else if(type.equals("26")) {
            targetClass = FormNavigator.sessionTarget;
        } else if(type.equals("27")) {
            targetClass = FormNavigator.listTarget;
        } else if(type.equals("30")) {
            targetClass = FormNavigator.sessionTarget;
        } else if(type.equals("31")) {
            targetClass = FormNavigator.typeTwentyOneFallbackTarget;
        } else if(type.equals("40")) {
            targetClass = FormNavigator.typeFortyTarget;
        } else if((type.equals("50") && DatabaseHelper.countRows("launchers", "moduletypeid", "48") == 0) || type.equals("51") ||  type.equals("52")) {
            targetClass = FormNavigator.listTarget;
        } else if(type.equals("54")) {
            targetClass = FormNavigator.typeFiftyFourTarget;
        } else if(type.equals("94")) {
            // For type 94 the detail id is also sent as parentpostid, next to the launcher's event
            // id.
            intent.putExtra("eventid", launcher.getValue("eventid"));
            intent.putExtra("parentpostid", detailId);
            targetClass = FormNavigator.replyTarget;
        } else if("102".equals(type) && !TextHelper.isBlank(detailId)) {
            intent.putExtra("questionid", detailId);
            intent.putExtra("eventid", CurrentEvent.getInstance().getEventId());
            String regRole = StringKeys.AskQuestionStrings.attendeeRole;
            DataRow user = LoginChecker.getLoginRow(context);
            if(user != null && user.hasValue("id")) {
                String role = user.getValue("reg_roles");
                if (!TextHelper.isBlank(role)) {
                    String[] regRoles = role.split(",");
                    if (regRoles != null) {
                        regRole = regRoles[0];
                    }
                    if (TextHelper.isBlank(regRole)) {
                        regRole = StringKeys.AskQuestionStrings.attendeeRole;
                    }
                }
            }
            intent.putExtra("registrant_role", regRole);
            targetClass = FormNavigator.registrantTarget;
        }

        if(targetClass != null) {
            target = new FormNavigator.NavigationTarget(intent, targetClass, title);
        }

        return target;
    }

    /**
     * Only types 54, 2 and 15 yield a target: 54 sends event and group ids to the category target
     * under the generic categories title, while 2 and 15 list the group's children.
     */
    private static FormNavigator.NavigationTarget resolveLauncherGroup(Context context, String launcherId, String groupId) {
        FormNavigator.NavigationTarget target = null;
        DataRow launcher = DatabaseHelper.queryFirst("launchers", "id", launcherId);
        String type = launcher.getString("moduletypeid", "");

        Intent intent = new Intent();
        String title = Localization.getLocalizedValue(context, "exhibitor_action_categories");
        String targetClass = null;
        if(type.equals("54")) {
            intent.putExtra("eventid", launcher.getValue("eventid"));
            intent.putExtra("groupid", groupId);
            targetClass = FormNavigator.categoryTarget;
        }

        if(type.equals("2") || type.equals("15")) {
            DataRow group = DatabaseHelper.queryFirst("groups", "id", groupId);
            // getString keeps the localized categories title when the group row has no name.
            title = group.getString("name", title);
            intent.putExtra("type", "parentid");
            intent.putExtra("typeid", groupId);
            intent.putExtra("eventid", launcher.getValue("eventid"));
            targetClass = FormNavigator.groupListTarget;
        }

        if(targetClass != null) {
            target = new FormNavigator.NavigationTarget(intent, targetClass, title);
        }

        return target;
    }

    /**
     * Returns the link with a fixed suffix appended; a null link gives "null" followed by that
     * suffix.
     */
    public static String appendKey(String link) {
        return link + "g4REtLVkc4PQo=";
    }
}
