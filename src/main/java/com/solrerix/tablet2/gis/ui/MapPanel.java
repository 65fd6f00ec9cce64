package com.solrerix.tablet2.gis.ui;

import android.app.Activity;
import android.app.Fragment;

import com.solrerix.core.IAction;
import com.solrerix.core.IActionT;
import com.solrerix.tablet2.R;

/**
 * The side panel of the map screens (R.id.map_panel): one fragment on show at a time. The fragment
 * showing there is asked first and only goes when it agrees; a form is removed, other tools are
 * hidden so they keep their state.
 */
class MapPanel {
    private final Activity _activity;
    private Fragment _fragment;

    MapPanel(Activity activity) {
        _activity = activity;
    }

    /**
     * The fragment last shown in the panel, or null.
     */
    Fragment getFragment() {
        return _fragment;
    }

    void setFragment(Fragment fragment) {
        _fragment = fragment;
    }

    /**
     * Whether the fragment is the one on show.
     */
    boolean IsShowing(Fragment fragment) {
        return fragment != null && fragment == _fragment && !fragment.isHidden();
    }

    /**
     * Shows the fragment once the one on show agrees. onSwapped gets the fragment that was there
     * before; onShown runs once the fragment's view exists and it is enabled.
     */
    void Show(final Fragment fragment, final IActionT<Fragment> onSwapped, final IAction onShown) {
        final Fragment current = _fragment;
        IActionT<Boolean> swap = (allowed) -> {
            if (allowed == null || !allowed) {
                return;
            }
            android.app.FragmentTransaction transaction = _activity.getFragmentManager().beginTransaction();
            if (current != null && current != fragment && current.isAdded()) {
                if (current instanceof IRemoveFragment) {
                    transaction.remove(current);
                } else {
                    transaction.hide(current);
                }
            }
            if (fragment.isAdded()) {
                transaction.show(fragment);
            } else {
                transaction.add(R.id.map_panel, fragment);
            }
            transaction.commitNow();
            _fragment = fragment;
            if (onSwapped != null) {
                onSwapped.Do(current);
            }
            if (fragment instanceof IHaveEnableDisableState) {
                ((IHaveEnableDisableState) fragment).OnEnable();
            }
            if (onShown != null) {
                onShown.Do();
            }
        };

        if (current != null && current != fragment && !current.isHidden() && current instanceof IHaveEnableDisableState) {
            ((IHaveEnableDisableState) current).OnDisable(swap);
        } else {
            swap.Do(true);
        }
    }

    /**
     * Closes the panel once the fragment on show agrees; onClosed gets that fragment.
     */
    void Close(final IActionT<Fragment> onClosed) {
        final Fragment current = _fragment;
        if (current == null) {
            return;
        }
        IActionT<Boolean> close = (allowed) -> {
            if (allowed == null || !allowed || !current.isAdded()) {
                return;
            }
            if (current instanceof IRemoveFragment) {
                _activity.getFragmentManager().beginTransaction().remove(current).commitNow();
            } else {
                _activity.getFragmentManager().beginTransaction().hide(current).commitNow();
            }
            if (onClosed != null) {
                onClosed.Do(current);
            }
            if (_fragment == current) {
                _fragment = null;
            }
        };
        if (current instanceof IHaveEnableDisableState) {
            ((IHaveEnableDisableState) current).OnDisable(close);
        } else {
            close.Do(true);
        }
    }
}
