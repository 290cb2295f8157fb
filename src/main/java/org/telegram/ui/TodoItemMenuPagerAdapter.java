package org.telegram.ui;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import org.telegram.ui.Components.ViewPagerFixed;

/**
 * Two pages, each an empty page that closes the menu when tapped. bindView has nothing to fill.
 */
class TodoItemMenuPagerAdapter extends ViewPagerFixed.Adapter {

    final Context context;
    final TodoItemMenu menu;

    TodoItemMenuPagerAdapter(TodoItemMenu menu, Context context) {
        this.context = context;
        this.menu = menu;
    }

    @Override
    public int getItemCount() {
        return 2;
    }

    @Override
    public void bindView(View view, int position, int viewType) {

    }

    @Override
    public View createView(int viewType) {
        FrameLayout view = new FrameLayout(context);
        // A tap on the blank page area dismisses the menu.
        view.setOnClickListener(e -> menu.dismiss(true));
        return view;
    }
}
