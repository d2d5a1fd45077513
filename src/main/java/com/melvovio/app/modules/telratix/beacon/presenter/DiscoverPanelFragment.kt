/*
 * Shows a "discovering nearby" panel with three spinning ring images, and serves as the BeaconView
 * that the injected DiscoverNearbyPresenter drives. Dependencies are built in onCreate, and
 * createPresenter reads the built component, so injection has to finish before the presenter is
 * requested. Once the view exists, the rings start spinning and the presenter is asked for
 * location permission. The BeaconView methods let the presenter enable Bluetooth, get the last
 * location, load avatar bitmaps synchronously through Glide and scatter up to three of them around
 * the rings. Completion is reported through the PublishSubject passed to newInstance, and errors
 * open a DiscoverFragment dialog.
 */
package com.melvovio.app.modules.telratix.beacon.presenter

import android.animation.ObjectAnimator
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout

import timber.log.Timber
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.hannesdorfmann.mosby3.mvp.MvpFragment
import com.telratix.loopdmodules.realm.RealmModule
import com.telratix.loopdmodules.util.ActivityModule
import com.telratix.loopdmodules.util.AppUtils
import com.telratix.loopdmodules.util.LastLocationFinder
import com.melvovio.app.modules.telratix.attendees.DbModule
import com.melvovio.app.modules.telratix.attendees.NetworkModule
import com.melvovio.app.modules.telratix.beacon.DiscoverFragment
import com.melvovio.app.modules.telratix.session.LoadingDialogHelper
import com.melvovio.app.modules.telratix.session.LoadingDialogModule
import rx.subjects.PublishSubject

import java.util.concurrent.TimeUnit
import kotlin.math.cos
import kotlin.math.sin

class DiscoverPanelFragment() : MvpFragment<BeaconView, DiscoverNearbyPresenter>(), BeaconView {

    /**
     * Set only by newInstance. A fragment built through the no-arg constructor keeps null here, so
     * hideLoading emits nothing for it.
     */
    private var discoverPanelCompletedSubject: PublishSubject<Void>? = null

    private lateinit var rootView: View
    private lateinit var discoverPanelComponent: BeaconComponent
    private lateinit var progressBarAnimator1: ObjectAnimator
    private lateinit var progressBarAnimator2: ObjectAnimator
    private lateinit var progressBarAnimator3: ObjectAnimator
    private lateinit var fragmentUtil: LoadingDialogHelper

    /**
     * Holds the observePermission callback until onActivityResult delivers the Bluetooth answer,
     * then it is cleared so it runs at most once.
     */
    private var bluetoothCallback: ((Boolean) -> Unit)? = null

    private fun injectDependencies() {
        // Both context and activity must be present; otherwise the lateinit component and helper
        // stay unset, and createPresenter or showError would throw on access.
        context?.let { context ->
            activity?.let { activity ->

                discoverPanelComponent = SessionComponent.builder()
                    .loadingDialogModule(LoadingDialogModule(this))
                    .beaconModule(BeaconModule(context))
                    .networkModule(NetworkModule(context))
                    .realmModule(RealmModule(context))
                    .dbModule(DbModule(context))
                    .activityModule(ActivityModule(activity)).build()

                fragmentUtil = discoverPanelComponent.loadingDialogHelper()
            }
        }
    }

    companion object {
        /**
         * One full ring rotation takes this long.
         */
        const val animationDurationMs = 2000L

        /**
         * Avatar sizes in dp for rings 1 to 3, converted to pixels in showAvatar.
         */
        private const val barSize1 = 40f
        private const val barSize2 = 35f
        private const val barSize3 = 30f

        /**
         * Matched in onActivityResult to pick out the Bluetooth-enable result.
         */
        private const val bluetoothRequestCode = 1

        fun newInstance(discoverPanelCompletedSubject: PublishSubject<Void>): DiscoverPanelFragment {
            val fragment = DiscoverPanelFragment()
            fragment.discoverPanelCompletedSubject = discoverPanelCompletedSubject
            return fragment
        }

        const val TAG = "DiscoverPanelFragment"
    }

    override fun createPresenter(): DiscoverNearbyPresenter {
        return discoverPanelComponent.beaconPresenter()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate so the component already exists whenever the base class asks
        // createPresenter for the presenter.
        injectDependencies()
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(com.melvovio.advanceautoparts300001064.R.layout.telratix_fragment_discover_panel, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupAnimations()
        // The rings are already spinning while the permission flow runs.
        presenter.requestLocationPermission()
    }

    fun setupAnimations() {
        initAnimators()
        startAnimations()
    }

    private fun initAnimators() {
        progressBarAnimator1 = ObjectAnimator.ofFloat(rootView.findViewById<ImageView>(com.melvovio.advanceautoparts300001064.R.id.progressBar1), "rotation", 0f, 360f)
        // The second ring turns from 0 to -360, so it spins opposite to the other two.
        progressBarAnimator2 = ObjectAnimator.ofFloat(rootView.findViewById<ImageView>(com.melvovio.advanceautoparts300001064.R.id.progressBar2), "rotation", 0f, -360f)
        progressBarAnimator3 = ObjectAnimator.ofFloat(rootView.findViewById<ImageView>(com.melvovio.advanceautoparts300001064.R.id.progressBar3), "rotation", 0f, 360f)

        configureAnimator(progressBarAnimator1)
        configureAnimator(progressBarAnimator2)
        configureAnimator(progressBarAnimator3)
    }

    private fun configureAnimator(animator: ObjectAnimator) {
        // Infinite repeats with a linear interpolator give a constant, endless spin, which lasts
        // until onDestroyView cancels it.
        animator.repeatCount = ObjectAnimator.INFINITE
        animator.interpolator = LinearInterpolator()
        animator.duration = animationDurationMs //1 rotation in x seconds
    }

    fun startAnimations() {
        progressBarAnimator1.start()
        progressBarAnimator2.start()
        progressBarAnimator3.start()
    }

    override fun onDestroyView() {
        // Infinite animators never end on their own, so they are cancelled before the views they
        // rotate go away.
        progressBarAnimator1.cancel()
        progressBarAnimator2.cancel()
        progressBarAnimator3.cancel()
        super.onDestroyView()
    }

    override fun loadBitmap(url: String, width: Int, height: Int, timeoutSeconds: Long): Bitmap? {
        Timber.d("loadBitmap: $url")

        return try {
            // get blocks the calling thread until the bitmap arrives or the timeout passes, and
            // Glide rejects this call on the main thread. Any failure, including a timeout,
            // becomes null.
            return Glide.with(this).asBitmap()
                .load(url)
                .submit(width, height)
                .get(timeoutSeconds, TimeUnit.SECONDS)
        } catch (ex: Exception) {
            Timber.e(ex)
            null
        }
    }

    override fun observePermission(callback: (Boolean) -> Unit) {
        this.bluetoothCallback = callback
        val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        // Opens the system prompt to turn Bluetooth on; the answer comes back through
        // onActivityResult.
        startActivityForResult(enableBtIntent, bluetoothRequestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == bluetoothRequestCode) {

            // 0 is Activity.RESULT_CANCELED (the user declined); every other result code is
            // reported as enabled.
            if (resultCode == 0) {
                this.bluetoothCallback?.invoke(false)
            } else {
                this.bluetoothCallback?.invoke(true)
            }
            this.bluetoothCallback = null
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun showBitmaps(avatarBitmaps: List<Bitmap>, delayMs: Long) {
        // Only the first three bitmaps are shown, staggered by index. With delayMs 500, avatar 0
        // appears at once, 1 after 500 ms and 2 after 1000 ms. Handler() binds to the calling
        // thread's looper.
        avatarBitmaps
            .indices
            .takeWhile { it < 3 }
            .forEach { index ->
                Handler().postDelayed({
                    showAvatar(index, avatarBitmaps[index])
                }, index * delayMs)
            }
    }

    private fun showAvatar(index: Int, bitmap: Bitmap) {
        // The delayed runnable may fire after the fragment is detached, so nothing is drawn then.
        if (isAdded) {
            context?.let { nonNullContext ->

                when (index) {
                    // The index picks both the ring and its avatar size. Indexes above 1 fall to
                    // ring 3, and showBitmaps never passes more than 2.
                    0 -> {
                        val progressSize = AppUtils.dpToPx(barSize1, nonNullContext).toInt()
                        (rootView.findViewById<ImageView>(com.melvovio.advanceautoparts300001064.R.id.progressBar1))
                            .placeAvatar(bitmap, progressSize, progressSize)
                    }
                    1 -> {
                        val progressSize = AppUtils.dpToPx(barSize2, nonNullContext).toInt()
                        (rootView.findViewById<ImageView>(com.melvovio.advanceautoparts300001064.R.id.progressBar2))
                            .placeAvatar(bitmap, progressSize, progressSize)
                    }
                    else -> {
                        val progressSize = AppUtils.dpToPx(barSize3, nonNullContext).toInt()
                        (rootView.findViewById<ImageView>(com.melvovio.advanceautoparts300001064.R.id.progressBar3))
                            .placeAvatar(bitmap, progressSize, progressSize)
                    }
                }
            }
        }
    }

    private fun View.placeAvatar(bitmap: Bitmap, width: Int, height: Int) {
        this@DiscoverPanelFragment.context?.let {
            val angle = Math.random() * 360
            // Half the ring's width, so the avatar lands on the ring's outer edge around the
            // container's center.
            val radius = (this.width / 2).toDouble()

            val avatarView = createAvatarView(it, width, height, bitmap)
            val avatarsContainer = this@DiscoverPanelFragment.rootView.findViewById<RelativeLayout>(com.melvovio.advanceautoparts300001064.R.id.avatarsContainer)
            avatarsContainer.positionAvatar(avatarView, radius, angle)
        }
    }

    private fun createAvatarView(context: Context, width: Int, height: Int, bitmap: Bitmap): ImageView {
        val avatarView = ImageView(context)

        Glide.with(this)
            .load(bitmap)
            .apply(RequestOptions().dontAnimate())
            .transition(DrawableTransitionOptions.withCrossFade(300))
            .into(avatarView)

        // x and y temporarily carry the avatar's pixel width and height. positionAvatar reads them
        // back to subtract half the size and center the avatar on its point.
        avatarView.x = width.toFloat()
        avatarView.y = height.toFloat()
        avatarView.layoutParams = ViewGroup.LayoutParams(width, height)
        return avatarView
    }

    // Puts the view on a circle of the given radius around the container's center, then adds it
    private fun ViewGroup.positionAvatar(view: View, radius: Double, angle: Double) {
        // Example: a container 600 px wide, a radius of 150, an angle of 0 and an 80 px avatar
        // give x = 300 + 150 - 40 = 410. The center uses integer division of measuredWidth.
        val x = (measuredWidth / 2) + (cos(angle) * radius) - (view.x / 2)
        val y = (measuredHeight / 2) + (sin(angle) * radius) - (view.y / 2)
        view.x = x.toFloat()
        view.y = y.toFloat()
        this.addView(view)
    }

    override fun showToast(animate: String?, gravity: Int?, type: Int, vararg strParams: Any?) {
        AppUtils.showToast(context, animate, gravity, type, *strParams)
    }

    override fun hideLoading() {
        // Completion is signalled by pushing a null item into the shared subject, not by hiding
        // any dialog.
        discoverPanelCompletedSubject?.onNext(null)
    }

    override fun showError() {
        // The error is shown as a DiscoverFragment dialog through the injected helper, tagged so
        // the helper can find it.
        fragmentUtil.showDialog(DiscoverFragment.newInstance(), DiscoverFragment.TAG)
    }

    override fun requestLastLocation(callback: LastLocationFinder.LocationCallback) {
        val locationFinder = LastLocationFinder()
        // context!! throws if the fragment is no longer attached when the presenter asks for a
        // location.
        locationFinder.requestLocation(context!!, callback)
    }
}
