/*
 * Hosts the app's fragments in one activity: a list used as a stack, whose top fragment's view is
 * the only child of a FrameLayout. presentFragment pushes and redraws, removeFragment pops and
 * rebuilds the new top's view, and the static instance lets getSafeLastFragment reach the top from
 * anywhere while the activity lives.
 */
package org.telegram.ui;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.activity.ComponentActivity;

import java.util.ArrayList;

import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.BaseFragment;

/** The app's one activity: it shows the top fragment of its stack. */
public class LaunchActivity extends ComponentActivity {

    public static LaunchActivity instance;

    private final ArrayList<BaseFragment> fragmentsStack = new ArrayList<>();
    private FrameLayout container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        container = new FrameLayout(this);
        setContentView(container);
        // With an activated client nothing is pushed here and the stack starts empty.
        if (!UserConfig.getInstance(UserConfig.selectedAccount).isClientActivated()) {
            presentFragment(new AutoConnectFragment(), false);
        }
    }

    public static BaseFragment getSafeLastFragment() {
        LaunchActivity activity = instance;
        if (activity == null || activity.fragmentsStack.isEmpty()) {
            return null;
        }
        return activity.fragmentsStack.get(activity.fragmentsStack.size() - 1);
    }

    public ArrayList<BaseFragment> getFragmentsStack() {
        return fragmentsStack;
    }

    public boolean presentFragment(BaseFragment fragment, boolean removeLast) {
        fragment.setParentActivity(this);
        if (!fragment.onFragmentCreate()) {
            return false;
        }
        // Read before the add, since afterwards the top would be the new fragment itself.
        BaseFragment last = getSafeLastFragment();
        fragmentsStack.add(fragment);
        container.removeAllViews();
        container.addView(fragment.buildView(this));
        if (removeLast && last != null) {
            fragmentsStack.remove(last);
            last.onFragmentDestroy();
        }
        return true;
    }

    public void removeFragment(BaseFragment fragment) {
        // Taken before removal, while the top is still this fragment.
        boolean wasTop = fragment == getSafeLastFragment();
        if (!fragmentsStack.remove(fragment)) {
            return;
        }
        fragment.onFragmentDestroy();
        if (fragmentsStack.isEmpty()) {
            finish();
        } else if (wasTop) {
            container.removeAllViews();
            // buildView is called again, on a fragment that has been shown before.
            container.addView(getSafeLastFragment().buildView(this));
        }
    }

    @Override
    public void onBackPressed() {
        BaseFragment last = getSafeLastFragment();
        if (last != null) {
            last.finishFragment();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Destroyed from the top of the stack down.
        for (int i = fragmentsStack.size() - 1; i >= 0; i--) {
            fragmentsStack.get(i).onFragmentDestroy();
        }
        fragmentsStack.clear();
        // Another LaunchActivity may have set instance since; only the one it points at clears it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
