/*
 * Shows one attendee's details from a vCard passed as the "vcard" string argument, using only the
 * first card Ezvcard parses from it. The photo view is hidden and an initials text view is shown
 * in its place, followed by the formatted name and a subtitle built from title and organization.
 * Tappable rows are then appended through ViewStyler.addRow: one for the first email address,
 * which starts an email, and one for each telephone number, which starts dialling.
 */
package com.melvovio.app.modules.leadtracking;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.advanceautoparts300001064.R;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.IntentUtils;
import com.melvovio.app.utils.ThemeColors;
import com.melvovio.app.utils.ViewStyler;
import com.melvovio.app.views.RoundedImageView;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.property.Email;
import ezvcard.property.FormattedName;
import ezvcard.property.Organization;
import ezvcard.property.Telephone;
import ezvcard.property.Title;

public class AttendeeDetailFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.attendee_detail, container, false);
        // The card is parsed once here, and the click listeners below keep reading from this same
        // parsed instance.
        final VCard vcard = Ezvcard.parse(getArguments().getString("vcard")).first();

        RoundedImageView iv = (RoundedImageView) rootView.findViewById(R.id.image);
        TextView name = (TextView) rootView.findViewById(R.id.name);
        final TextView sub = (TextView) rootView.findViewById(R.id.sub);

        iv.setVisibility(View.GONE);

        TextView tv = (TextView) rootView.findViewById(R.id.initial);
        tv.setVisibility(View.VISIBLE);

        FormattedName fn = vcard.getFormattedName();
        if (fn != null) {
            // Splitting the trimmed name on runs of spaces gives the words for the initials: "
            // Anna  Maria Lopez" becomes Anna, Maria, Lopez and yields "AM". A one-word name gives
            // one letter and an empty name gives an empty string.
            String[] ln = fn.getValue().trim().split(" +");
            tv.setText(new StringBuilder()
                    .append(ln[0].length() > 0 ? ln[0].substring(0, 1) : "")
                    .append(ln.length > 1 ? ln[1].substring(0, 1) : "")
                    .toString().toUpperCase());
            name.setText(fn.getValue());
        }
        Organization org = vcard.getOrganization();
        String os = "";
        if (org != null)
            os = org.getValues().size() > 0 ? org.getValues().get(0) : "";

        // The subtitle (title, organization) is only shown when an organization is present
        String title = "";
        if (org != null) {
            title += vcard.getTitles().size() > 0 ? vcard.getTitles().get(0).getValue() : "";
            // With title "Engineer" and organization "Acme" this yields "Engineer, Acme"; with no
            // title it yields " Acme", because the separator falls back to a single space.
            title += (title.length() > 0 ? ", " : " ") + os;
        }

        sub.setText(title);

        // Only the first email gets a row, and its click reads that address from the card again at
        // tap time.
        if (vcard.getEmails().size() > 0)
            ViewStyler.addRow(rootView, vcard.getEmails().get(0).getValue(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IntentUtils.sendEmail(getActivity(), vcard.getEmails().get(0).getValue());
                }
            }, ViewStyler.createIcon(getActivity(), R.drawable.icon_email,
                        ThemeColors.getColor("actionImageOverlayColor")))
                    .setBackgroundDrawable(ViewStyler.getRowBackground());

        // Each phone number gets its own row, and the final loop variable lets each listener dial
        // its own number.
        for (final Telephone phone : vcard.getTelephoneNumbers())
            ViewStyler.addRow(rootView, phone.getText(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IntentUtils.dialNumber(getActivity(), phone.getText(), AttendeeDetailFragment.this);
                }
            }, ViewStyler.createIcon(getActivity(), R.drawable.icon_tel,
                            ThemeColors.getColor("actionImageOverlayColor")))
                    .setBackgroundDrawable(ViewStyler.getRowBackground());

        return rootView;
    }

}
