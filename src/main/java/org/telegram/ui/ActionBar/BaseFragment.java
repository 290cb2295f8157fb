/*
 * Serves as the base for each screen, building its view as an action bar over the subclass's
 * createView result. presentFragment, finishFragment and showDialog go through the LaunchActivity
 * given by setParentActivity. Without an activity they return false or null, or do nothing.
 * buildView caches the frame it builds, so later calls reuse the same views.
 */
package org.telegram.ui.ActionBar;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.telegram.messenger.UserConfig;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.LaunchActivity;

/** One screen of the app, shown by LaunchActivity on its fragment stack. */
public class BaseFragment {

    protected View fragmentView;
    protected ActionBar actionBar;
    /**
     * The account is read once at construction, so a later change of the selected account does not
     * affect this fragment.
     */
    protected int currentAccount = UserConfig.selectedAccount;
    private LaunchActivity parentActivity;
    private Dialog visibleDialog;
    private FrameLayout container;

    public boolean onFragmentCreate() {
        return true;
    }

    public void onFragmentDestroy() {
    }

    public View createView(Context context) {
        return null;
    }

    /**
     * Builds the screen: the action bar over the fragment's view. The view starts below the bar
     * unless the fragment made the bar see-through.
     */
    public View buildView(LaunchActivity activity) {
        // Later calls detach the cached frame from its old parent, because a view cannot be added
        // to a second one. They return it without calling createView again.
        if (container != null) {
            if (container.getParent() != null) {
                ((ViewGroup) container.getParent()).removeView(container);
            }
            return container;
        }
        // The bar is made before createView, so createView can reach actionBar, and the overlay
        // test below sees any background it set.
        actionBar = new ActionBar(activity);
        View content = createView(activity);
        container = new FrameLayout(activity);
        Drawable background = actionBar.getBackground();
        // With the default bar colour 0xff3d6f99 the alpha is 255, so overlay is false and the
        // content gets a top margin of 56, the bar's height. A colour with alpha below 255 gives a
        // margin of 0, under the bar. A background that is not a ColorDrawable counts as opaque.
        boolean overlay = background instanceof ColorDrawable && Color.alpha(((ColorDrawable) background).getColor()) < 255;
        if (content != null) {
            container.addView(content, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, 0, 0, overlay ? 0 : 56, 0, 0));
        }
        // The bar is added after the content, so the FrameLayout draws it on top.
        container.addView(actionBar, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 56));
        return container;
    }

    public void setParentActivity(LaunchActivity activity) {
        parentActivity = activity;
    }

    public Activity getParentActivity() {
        return parentActivity;
    }

    public boolean presentFragment(BaseFragment fragment) {
        return presentFragment(fragment, false);
    }

    public boolean presentFragment(BaseFragment fragment, boolean removeLast) {
        return parentActivity != null && parentActivity.presentFragment(fragment, removeLast);
    }

    public void finishFragment() {
        if (parentActivity != null) {
            parentActivity.removeFragment(this);
        }
    }

    public Dialog showDialog(Dialog dialog) {
        // Returns null and shows nothing when there is no dialog, no activity, or the activity is
        // finishing.
        if (dialog == null || parentActivity == null || parentActivity.isFinishing()) {
            return null;
        }
        // At most one dialog shows at a time: a previous one that is still showing is dismissed
        // first.
        if (visibleDialog != null && visibleDialog.isShowing()) {
            visibleDialog.dismiss();
        }
        visibleDialog = dialog;
        dialog.show();
        return dialog;
    }

    public Theme.ResourcesProvider getResourceProvider() {
        // Null makes getThemedColor use the global palette, while an override redirects every
        // lookup.
        return null;
    }

    public int getThemedColor(int key) {
        return Theme.getColor(key, getResourceProvider());
    }
}
