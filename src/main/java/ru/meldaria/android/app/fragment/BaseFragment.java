/*
 * Base for the app's fragments: a cached accessor for the application object and a typed view
 * lookup that accepts a null view.
 */
package ru.meldaria.android.app.fragment;

import android.support.v4.app.Fragment;
import android.view.View;

import org.mivetra.Clog;

import ru.meldaria.android.app.MeldariaApplication;
import ru.meldaria.android.util.FormatUtils;

public abstract class BaseFragment extends Fragment {

    private static final String TAG = FormatUtils.logTag(BaseFragment.class);

    private MeldariaApplication application;

    /**
     * Caches the application after the first call made while an activity is attached. While
     * detached it returns null and caches nothing.
     */
    public final MeldariaApplication getApp() {
        if (application != null) {
            return application;
        }
        if (getActivity() == null) {
            return null;
        }
        application = (MeldariaApplication) getActivity().getApplicationContext();
        return application;
    }

    /**
     * Returns null for a null view; the type T comes from the caller's assignment target.
     */
    protected static <T> T findView(View view, int id) {
        try {
            return view == null ? null : (T) view.findViewById(id);
        } catch (ClassCastException e) {
            Clog.wtf(TAG, e);
            throw e;
        }
    }

}
