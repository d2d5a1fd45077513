/*
 * Connects a support DialogFragment to Mosby's MVP delegate. Every lifecycle override first runs
 * the framework's own handling, then forwards the same event and arguments to one
 * FragmentMvpDelegate. Through this class as its MvpDelegateCallback, the delegate gets the
 * presenter from the subclass's createPresenter, stores it with setPresenter and attaches it to
 * the view returned by getMvpView. Subclasses must supply createPresenter and implement V.
 */
package com.telratix.loopdmodules.util;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.hannesdorfmann.mosby3.mvp.MvpPresenter;
import com.hannesdorfmann.mosby3.mvp.MvpView;
import com.hannesdorfmann.mosby3.mvp.delegate.FragmentMvpDelegate;
import com.hannesdorfmann.mosby3.mvp.delegate.FragmentMvpDelegateImpl;
import com.hannesdorfmann.mosby3.mvp.delegate.MvpDelegateCallback;

public abstract class MvpDialogFragment<V extends MvpView, P extends MvpPresenter<V>> extends DialogFragment implements MvpDelegateCallback<V, P>, MvpView {

    protected FragmentMvpDelegate<V, P> mvpDelegate;
    protected P presenter;

    /**
     * Built lazily, so whichever lifecycle callback arrives first creates it. This instance is
     * passed as both fragment and callback; the two true flags ask Mosby to keep the presenter
     * through orientation changes and while the fragment is on the back stack.
     */
    protected FragmentMvpDelegate<V, P> getMvpDelegate() {
        if (null == mvpDelegate)
            mvpDelegate = new FragmentMvpDelegateImpl<>(this, this, true, true);
        return mvpDelegate;
    }

    @Override
    public P getPresenter() {
        return presenter;
    }

    @Override
    public void setPresenter(P presenter) {
        this.presenter = presenter;
    }

    /**
     * Unchecked cast: the subclass must itself implement V, or the mismatch surfaces only later
     * where the presenter uses it as V.
     */
    @Override
    public V getMvpView() {
        return (V) this;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Here and in each override below, super runs first and only then the delegate, so the
        // framework's state is current before the presenter side is told.
        super.onViewCreated(view, savedInstanceState);
        getMvpDelegate().onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getMvpDelegate().onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getMvpDelegate().onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getMvpDelegate().onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        getMvpDelegate().onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        getMvpDelegate().onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        getMvpDelegate().onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        getMvpDelegate().onStop();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getMvpDelegate().onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The delegate receives the Activity passed to this Activity-based attach callback.
        getMvpDelegate().onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getMvpDelegate().onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The delegate adds its own state to the same outState after super has saved the
        // fragment's.
        getMvpDelegate().onSaveInstanceState(outState);
    }
}
