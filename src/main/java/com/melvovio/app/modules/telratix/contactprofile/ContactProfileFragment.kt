/*
 * Shows one contact's profile screen as a Mosby MVP fragment. It reads a contact id from its
 * arguments and builds a Dagger component that supplies the ProfilePresenter. It then implements
 * ProfileView so the presenter can set the avatar, name and title, and show or hide the call and
 * email buttons. Button taps and the share menu item are forwarded to the presenter, while the
 * view methods showPhone, showEmail, share and sendMessage take resolved values and open the
 * dialer, email, share sheet or chat. Below the header it adds interest, status and note cards,
 * each in its own generated container. Order matters: the id and component must exist before the
 * presenter is created, and rootView must be inflated before any view method touches it.
 */
package com.melvovio.app.modules.telratix.contactprofile

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.ActionBar
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.hannesdorfmann.mosby3.mvp.MvpFragment
import com.telratix.loopdmodules.realm.RealmModule
import com.telratix.loopdmodules.util.ActivityModule
import com.telratix.loopdmodules.util.AppUtils
import com.telratix.loopdmodules.util.ViewColorizer
import com.melvovio.advanceautoparts300001064.R
import com.melvovio.app.modules.telratix.attendees.DbModule
import com.melvovio.app.modules.telratix.attendees.NetworkModule
import com.melvovio.app.modules.telratix.interests.InterestsCardFragment
import com.melvovio.app.modules.telratix.nodetext.NoteCardFragment
import com.melvovio.app.modules.telratix.statuscard.StatusCardFragment
import com.melvovio.app.modules.telratix.session.ActionBarController
import com.melvovio.app.modules.telratix.session.LoadingDialogHelper
import com.melvovio.app.modules.telratix.session.LoadingDialogModule
import com.melvovio.app.modules.pubnub.PubNubChannels
import com.melvovio.app.utils.database.DatabaseHelper
import com.melvovio.app.utils.FormNavigator
import com.melvovio.app.utils.CurrentEvent
import com.melvovio.app.utils.ShareUtils
import com.melvovio.app.utils.LauncherHelper
import com.melvovio.app.utils.ThemeColors
import com.melvovio.app.utils.ViewStyler
import com.melvovio.app.utils.locale.Localization

import kotlin.properties.Delegates

class ContactProfileFragment(): MvpFragment<ProfileView, ProfilePresenter>(), ProfileView {

    companion object IntentBuilder {
        private const val ARG_CONTACT_ID_KEY = "ARG_CONTACT_ID"
        private const val SHARE_MENU_ID = 1

        /**
         * Puts contactId in the extras under ARG_CONTACT_ID_KEY, the same key onCreate reads back
         * from the fragment's arguments.
         */
        fun newIntent(contactId: Long) : Intent {
            val intent = Intent()
            val bundle = Bundle()
            bundle.putLong(ARG_CONTACT_ID_KEY, contactId)
            intent.putExtras(bundle)
            return intent
        }
    }

    /**
     * Set in onCreateView; every view callback below looks up its widgets here, so none may run
     * before inflation.
     */
    private lateinit var rootView: View

    /**
     * Built in injectDependencies and read by createPresenter; if context or activity was null at
     * that point, it stays uninitialized and reading it throws.
     */
    private lateinit var contactProfileComponent: ProfileComponent
    private lateinit var component: LoadingDialogHelper

    /**
     * Delegates.notNull throws IllegalStateException if read before it is assigned, so the
     * arguments must carry the contact id.
     */
    private var contactId: Long by Delegates.notNull()

    /**
     * The builder receives the fragment itself, the contact id and the context and activity. The
     * profile module is what binds this component to one contact.
     */
    private fun injectDependencies(contactId: Long) {
        context?.let { ctx ->
            activity?.let { activity ->
                contactProfileComponent = DaggerTelratixComponent.builder()
                    .loadingDialogModule(LoadingDialogModule(this))
                    .profileModule(ProfileModule(contactId))
                    .networkModule(NetworkModule(ctx))
                    .realmModule(RealmModule(ctx))
                    .dbModule(DbModule(ctx))
                    .activityModule(ActivityModule(activity))
                    .build()
                component = contactProfileComponent.getAppComponent()
            }
        }
    }

    /**
     * Depends on the component built in onCreate.
     */
    override fun createPresenter() : ProfilePresenter = contactProfileComponent.getProfilePresenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        //get contactId
        arguments?.let{
            contactId = it.getLong(ARG_CONTACT_ID_KEY)
        }

        // Must run before super.onCreate and before the base class asks for a presenter, because
        // createPresenter reads the component built here.
        injectDependencies(contactId)

        setHasOptionsMenu(true)

        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?) : View? {
        rootView = inflater.inflate(R.layout.telratix_fragment_contact_profile, container, false)

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        applyThemeColors()
        setupView()
        // rootView and the click listeners are already in place when the presenter is first driven
        // here, so any view callbacks it triggers find their widgets.
        presenter.onMessageClicked()
        presenter.loadUser()
    }

    fun applyThemeColors() {
        ViewColorizer.applyThemeToIds("LIGHT", rootView, R.id.fullName, R.id.fullTitle)
        // The message, email and call buttons get the theme's buttonBackgroundColor, while their
        // icons and labels are set to white to stand out against it.
        ViewColorizer.applyColorToIds(rootView, ThemeColors.getColor("buttonBackgroundColor"), R.id.messageButton, R.id.emailButton, R.id.callButton)
        ViewColorizer.applyColorToIds(rootView, Color.WHITE, R.id.mailIcon, R.id.emailText, R.id.callIcon, R.id.callText)
    }

    fun setupView() {
        context?.let{ context ->
            val supportActionBar: ActionBar? = (activity as AppCompatActivity).supportActionBar
            val actionBarController = ActionBarController(context, requireNotNull(supportActionBar))
            actionBarController.restoreState(arguments)

            // The presenter methods take no arguments, and the contact data behind each action is
            // resolved on the presenter side.
            rootView.findViewById<LinearLayout>(R.id.callButton).setOnClickListener {
                presenter.showPhone()
            }
            rootView.findViewById<LinearLayout>(R.id.emailButton).setOnClickListener {
                presenter.showEmail()
            }
            rootView.findViewById<ImageView>(R.id.messageButton).setOnClickListener {
                presenter.sendMessage()
            }

            addChildFragments()
        }
    }

    private fun addChildFragments() {
        // This local rootView is the activity's content view, not the fragment's inflated view. It
        // is passed to the note card, and no card is added when it is missing.
        val rootView = activity?.findViewById<ViewGroup>(android.R.id.content)
        if (rootView != null) {
            // Each call appends a new container to cardsContainer, so the order of these calls is
            // the order of the cards on screen: interests, status, then note.
            addCardFragment(InterestsCardFragment.newInstance(contactId), InterestsCardFragment.TAG)
            addCardFragment(StatusCardFragment.newInstance(contactId), StatusCardFragment.TAG)
            addCardFragment(NoteCardFragment.newInstance(contactId, rootView), NoteCardFragment.TAG)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The share item is added only when the launcher setting allows social sharing for the
        // current event. Otherwise the menu gets no item with SHARE_MENU_ID.
        if (LauncherHelper.isSocialShareEnabled("100", CurrentEvent.getInstance().eventId)) {
            val activity = activity ?: return
            val menuItem = menu.add(Menu.NONE, SHARE_MENU_ID, Menu.NONE, Localization.getLocalizedValue(activity, "info_action_share"))
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            // The share icon is tinted with the theme's navigationColor so it matches the action
            // bar.
            menuItem.icon = ViewStyler.getTintedIcon(activity, R.drawable.icon_share, ThemeColors.getColor("navigationColor"))
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Starts the share flow but does not report the item as consumed itself; the base class
        // result is returned.
        if (item.itemId == SHARE_MENU_ID) {
            presenter.share()
        }
        return super.onOptionsItemSelected(item)
    }


    private fun addCardFragment(cardFragment: Fragment, cardTag: String) {
        context?.let { context ->
            activity?.let { activity ->
                val mContainerLayout = LinearLayout(context)
                // A fresh id is needed because the fragment transaction below finds its container
                // by view id. A repeated id would put a card into the wrong container.
                mContainerLayout.id = AppUtils.generateId()

                // Fixed card width, for example 250 dp at density 2.0 gives 500 px. The 16 dp
                // right margin (32 px at that density) separates it from the next card.
                val width = AppUtils.dpToPx(250F, context).toInt()
                val height = LinearLayout.LayoutParams.MATCH_PARENT

                val layoutParams = LinearLayout.LayoutParams(width, height)
                layoutParams.setMargins(0, 0, AppUtils.dpToPx(16F, context).toInt(), 0)

                mContainerLayout.layoutParams = layoutParams

                rootView.findViewById<LinearLayout>(R.id.cardsContainer).addView(mContainerLayout)

                // Cards are added through the activity's fragment manager, not this fragment's
                // child manager. A card already held under the same tag, from an earlier view of
                // this screen, is replaced. commitAllowingStateLoss avoids IllegalStateException
                // after state is saved.
                val transaction = activity.supportFragmentManager.beginTransaction()
                activity.supportFragmentManager.findFragmentByTag(cardTag)?.let { transaction.remove(it) }
                transaction.add(mContainerLayout.id, cardFragment, cardTag).commitAllowingStateLoss()
            }
        }
    }

    override fun enableMessaging() {
        // Only ever makes the message button visible; nothing here hides it again.
        rootView.findViewById<ImageView>(R.id.messageButton).visibility = View.VISIBLE
    }

    override fun showAvatar(url: String) {
        val defaultImage = R.drawable.default_profile_image
        // The default profile image is shown while the URL loads and again if loading fails.
        val options = RequestOptions()
            .placeholder(defaultImage)
            .error(defaultImage)
            .fitCenter()

        // Glide.with(this) ties the request to this fragment's lifecycle. The image fades in over
        // 300 ms.
        Glide.with(this)
            .load(url)
            .apply(options)
            .transition(DrawableTransitionOptions.withCrossFade(300))
            .into(rootView.findViewById<ImageView>(R.id.avatarImage))
    }

    override fun showDefaultAvatar(res: Int) {
        rootView.findViewById<ImageView>(R.id.avatarImage).setImageResource(res)
    }

    override fun showTitle(fullName: String) {
        rootView.findViewById<TextView>(R.id.fullName).text = fullName
    }

    override fun showLocation(fullTitle: String) {
        rootView.findViewById<TextView>(R.id.fullTitle).text = fullTitle
    }

    /**
     * Shows the email button. Each show/hide pair sets visibility, enabled state and alpha
     * together, so show undoes every change that hide made.
     */
    override fun showCompany() {
        rootView.findViewById<LinearLayout>(R.id.emailButton).visibility = View.VISIBLE
        rootView.findViewById<LinearLayout>(R.id.emailButton).isEnabled = true
        rootView.findViewById<LinearLayout>(R.id.emailButton).alpha = 1F
    }

    override fun hideCompany() {
        // Hides the email button and also disables it and dims it to 0.4 alpha.
        rootView.findViewById<LinearLayout>(R.id.emailButton).visibility = View.GONE
        rootView.findViewById<LinearLayout>(R.id.emailButton).isEnabled = false
        rootView.findViewById<LinearLayout>(R.id.emailButton).alpha = 0.4F
    }

    /**
     * Shows the call button, the counterpart of hideSubtitle.
     */
    override fun showSubtitle() {
        rootView.findViewById<LinearLayout>(R.id.callButton).visibility = View.VISIBLE
        rootView.findViewById<LinearLayout>(R.id.callButton).isEnabled = true
        rootView.findViewById<LinearLayout>(R.id.callButton).alpha = 1F
    }

    override fun hideSubtitle() {
        rootView.findViewById<LinearLayout>(R.id.callButton).visibility = View.GONE
        rootView.findViewById<LinearLayout>(R.id.callButton).isEnabled = false
        rootView.findViewById<LinearLayout>(R.id.callButton).alpha = 0.4F
    }

    override fun showEmail(emailAddress: String) {
        activity?.let {
            // The email is addressed to emailAddress, with empty subject and body.
            AppUtils.sendEmailTo(it, emailAddress, "", "")
        }
    }

    override fun share(fullName: String) {
        activity?.let { activity ->
            val emailIntent = Intent(Intent.ACTION_SEND)
            emailIntent.type = "text/plain"
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, CurrentEvent.getInstance().getEventName(activity))
            emailIntent.putExtra(Intent.EXTRA_TEXT, fullName)

            // The shared text is the contact's full name. The localized info_action_share string
            // is passed along with it.
            ShareUtils.shareText(activity, fullName, null, Localization.getLocalizedValue(activity, "info_action_share"))
        }
    }

    override fun showPhone(number: String) {
        AppUtils.dialNumber(activity, number)
    }

    override fun sendMessage(attendeeId: String, pageTitle: String) {
        activity?.let { activity ->
            // the chat with the contact: the one-to-one conversation with the attendee's registrant, made if there is none
            PubNubChannels.startChat(activity, DatabaseHelper.queryFirst("attendees", "id", attendeeId).getString("registrantid"), null, null)
        }
    }

    /**
     * Lets the presenter, through ProfileView, look up localized strings by key using the host
     * activity.
     */
    override fun getString(key: String): String {
        return Localization.getLocalizedValue(activity, key)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
