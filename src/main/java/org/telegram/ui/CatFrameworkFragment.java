/*
 * Shows a scrollable list of the app's stock settings cells, grouped under headers and ending each
 * group with a shadow row. buildRows fills a list of Row records before the RecyclerListView gets
 * its adapter, and each Row's kind doubles as the RecyclerView view type. onCreateViewHolder picks
 * a cell class from that kind, and onBindViewHolder fills the cell from string resources and three
 * state fields. Clicks go to onRowClicked, which either opens a detail or player screen for one
 * fixed catalog entry, or flips a state field and asks the adapter to rebind only that row, which
 * then reads the new value.
 */
package org.telegram.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.CheckBoxCell;
import org.telegram.ui.Cells.DividerCell;
import org.telegram.ui.Cells.EmptyCell;
import org.telegram.ui.Cells.HeaderCell;
import org.telegram.ui.Cells.RadioCell;
import org.telegram.ui.Cells.ShadowSectionCell;
import org.telegram.ui.Cells.TextCell;
import org.telegram.ui.Cells.TextCheckCell;
import org.telegram.ui.Cells.TextDetailCell;
import org.telegram.ui.Cells.TextInfoPrivacyCell;
import org.telegram.ui.Cells.TextSettingsCell;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerItemsEnterAnimator;
import org.telegram.ui.Components.RecyclerListView;

public class CatFrameworkFragment extends BaseFragment {
    /**
     * Row kinds, also used as view types; they must stay distinct because onCreateViewHolder,
     * onBindViewHolder and isEnabled all switch on or compare against them.
     */
    private static final int HEADER = 0;
    private static final int SHADOW = 1;
    private static final int FIXED_SIZE = 2;
    private static final int DIVIDER = 3;
    private static final int TEXT_CELL = 4;
    private static final int SETTINGS = 5;
    private static final int DETAIL = 6;
    private static final int CHECK = 7;
    private static final int CHECK_BOX = 8;
    private static final int RADIO = 9;
    private static final int INFO = 10;

    /**
     * Display order equals list order: adapter positions index this list directly, so inserting a
     * row shifts every later position.
     */
    private final List<Row> rows = new ArrayList<>();

    private RecyclerListView listView;
    private RecyclerItemsEnterAnimator enterAnimator;
    private LinearLayoutManager layoutManager;
    private ListAdapter listAdapter;

    /**
     * Read by onBindViewHolder and changed only by onRowClicked; toggleOn and checkboxOn flip on
     * each click, while radioIndex starts at 0 and is only ever set to 1 here.
     */
    private boolean toggleOn = true;
    private boolean checkboxOn = true;
    private int radioIndex = 0;

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setAllowOverlayTitle(false);
        actionBar.setTitle(LocaleController.getString(R.string.CatMedia));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // -1 is the id the back button reports, so tapping it closes this fragment.
                if (id == -1) {
                    finishFragment();
                }
            }
        });

        // The adapter and rows exist before setAdapter below, so the first layout already sees all
        // rows.
        listAdapter = new ListAdapter(context);
        buildRows();

        FrameLayout frameLayout = new FrameLayout(context);
        fragmentView = frameLayout;
        frameLayout.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));

        listView = new RecyclerListView(context) {
            @Override
            public Integer getSelectorColor(int position) {
                return getThemedColor(Theme.key_listSelector);
            }
        };
        listView.setVerticalScrollBarEnabled(false);
        // The layout manager is kept in a field as well as installed; the list scrolls vertically
        // and is not reversed.
        listView.setLayoutManager(layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this::onRowClicked);
        frameLayout.addView(listView, LayoutHelper.createFrame(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.TOP | Gravity.LEFT));
        actionBar.setAdaptiveBackground(listView);

        // post queues the animation behind the current work on the UI thread, so it starts only
        // after this view has been returned and attached.
        enterAnimator = new RecyclerItemsEnterAnimator(listView, true);
        listView.post(() -> enterAnimator.showItemsAnimated(0));
        return frameLayout;
    }

    /**
     * Clearing first keeps a repeated createView from doubling the list; the result is 29 rows,
     * indices 0 to 28, with a shadow row last at index 28.
     */
    private void buildRows() {
        rows.clear();
        rows.add(header(R.string.CatFrameworkSectionCells));
        // The last argument is an ARGB colour for the icon background; because iconRes is
        // non-zero, the bind shows the colourful icon and never reads the value string.
        rows.add(text(R.string.CatFrameworkTextCell, R.string.CatFrameworkTextCellValue, R.drawable.msg_filled_storageusage, 0xff4f85f6));
        rows.add(settings(R.string.CatFrameworkTextSettingsCell, R.string.CatFrameworkValue));
        rows.add(detail(R.string.CatFrameworkTextDetailCell, R.string.CatFrameworkTextDetailHint));
        rows.add(shadow());

        rows.add(header(R.string.CatFrameworkSectionControls));
        rows.add(check(R.string.CatFrameworkCheckCell));
        rows.add(checkbox(R.string.CatFrameworkCheckBoxCell));
        rows.add(radio(R.string.CatFrameworkRadioCell));
        rows.add(shadow());

        rows.add(header(R.string.CatFrameworkSectionLayout));
        // Layout-only rows carry no strings, so their resource ids are 0 and the bind never looks
        // them up.
        rows.add(new Row(FIXED_SIZE, 0, 0));
        rows.add(new Row(DIVIDER, 0, 0));
        rows.add(info(R.string.CatFrameworkInfoCell));
        rows.add(shadow());

        rows.add(header(R.string.CatFrameworkSectionMedia));
        rows.add(settings(R.string.CatFrameworkHeroCell, R.string.CatFrameworkOpen));
        rows.add(settings(R.string.CatFrameworkPosterCell, R.string.CatFrameworkOpen));
        rows.add(new Row(DIVIDER, 0, 0));
        rows.add(settings(R.string.CatFrameworkProgressCell, R.string.CatFrameworkProgressValue));
        rows.add(shadow());

        rows.add(header(R.string.CatFrameworkSectionPlayback));
        rows.add(settings(R.string.CatFrameworkPlayerCell, R.string.CatFrameworkOpen));
        rows.add(info(R.string.CatFrameworkPlayerNote));
        rows.add(shadow());

        rows.add(header(R.string.CatFrameworkSectionPages));
        rows.add(text(R.string.CatFrameworkDetailPage, R.string.CatFrameworkOpen, R.drawable.msg_filled_datausage, 0xff55ca47));
        rows.add(text(R.string.CatFrameworkPlayerPage, R.string.CatFrameworkOpen, R.drawable.msg_filled_sdcard, 0xfff09f1b));
        rows.add(shadow());
    }

    private void onRowClicked(View view, int position) {
        // Guards against positions that fall outside the current row list before indexing into it.
        if (position < 0 || position >= rows.size()) {
            return;
        }
        Row row = rows.get(position);
        // Actions are chosen by title resource rather than position, so reordering rows keeps
        // them; settings and text rows with other titles, such as the first text cell at index 1,
        // do nothing on click.
        if (row.kind == SETTINGS || row.kind == TEXT_CELL) {
            if (row.titleRes == R.string.CatFrameworkHeroCell || row.titleRes == R.string.CatFrameworkPosterCell || row.titleRes == R.string.CatFrameworkDetailPage) {
                // The same fixed catalog key serves every open action; if the lookup returns null,
                // the click is ignored.
                CatMediaModels.Title title = CatMediaModels.title("last-ember");
                if (title != null) {
                    presentFragment(new CatMediaDetailFragment(title));
                }
            } else if (row.titleRes == R.string.CatFrameworkPlayerCell || row.titleRes == R.string.CatFrameworkPlayerPage) {
                CatMediaModels.Title title = CatMediaModels.title("last-ember");
                // The player needs both a title and its next episode; a null at either step leaves
                // the screen unchanged.
                CatMediaModels.Episode episode = title == null ? null : CatMediaModels.nextEpisode(title);
                if (episode != null) {
                    presentFragment(new CatMediaPlayerFragment(title, episode));
                }
            }
        } else if (row.kind == CHECK) {
            // Flipping the field and then notifying only this position makes the bind re-read
            // toggleOn for that one cell.
            toggleOn = !toggleOn;
            listAdapter.notifyItemChanged(position);
        } else if (row.kind == CHECK_BOX) {
            checkboxOn = !checkboxOn;
            listAdapter.notifyItemChanged(position);
        } else if (row.kind == RADIO) {
            // The bind below marks the radio checked when radioIndex is 1: a click selects it.
            radioIndex = 1;
            listAdapter.notifyItemChanged(position);
        }
    }

    /**
     * The factories below fix the kind and pass 0 for any string a kind never shows;
     * onBindViewHolder reads only the fields its kind needs.
     */
    private static Row header(int titleRes) {
        return new Row(HEADER, titleRes, 0);
    }

    private static Row shadow() {
        return new Row(SHADOW, 0, 0);
    }

    /**
     * Icon fields are not final, so they are set after construction; rows built without them keep
     * 0, meaning no icon.
     */
    private static Row text(int titleRes, int valueRes, int iconRes, int iconColor) {
        Row row = new Row(TEXT_CELL, titleRes, valueRes);
        row.iconRes = iconRes;
        row.iconColor = iconColor;
        return row;
    }

    private static Row settings(int titleRes, int valueRes) {
        return new Row(SETTINGS, titleRes, valueRes);
    }

    private static Row detail(int titleRes, int valueRes) {
        return new Row(DETAIL, titleRes, valueRes);
    }

    private static Row check(int titleRes) {
        return new Row(CHECK, titleRes, 0);
    }

    private static Row checkbox(int titleRes) {
        return new Row(CHECK_BOX, titleRes, 0);
    }

    private static Row radio(int titleRes) {
        return new Row(RADIO, titleRes, 0);
    }

    private static Row info(int titleRes) {
        return new Row(INFO, titleRes, 0);
    }

    /**
     * Plain holder of a row's kind and its resource ids; kind and the two strings are fixed once
     * built.
     */
    private static final class Row {
        final int kind;
        final int titleRes;
        final int valueRes;
        int iconRes;
        int iconColor;

        Row(int kind, int titleRes, int valueRes) {
            this.kind = kind;
            this.titleRes = titleRes;
            this.valueRes = valueRes;
        }
    }

    private class ListAdapter extends RecyclerListView.SelectionAdapter {
        private final Context context;

        ListAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            int type = holder.getItemViewType();
            return type != HEADER && type != SHADOW && type != FIXED_SIZE && type != DIVIDER && type != INFO;
        }

        @Override
        public int getItemViewType(int position) {
            // Returning the kind ensures a recycled holder always holds the cell class that
            // onBindViewHolder casts it to.
            return rows.get(position).kind;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            switch (viewType) {
                case HEADER:
                    view = new HeaderCell(context);
                    break;
                case SHADOW:
                    view = new ShadowSectionCell(context);
                    break;
                case FIXED_SIZE:
                    // 52 dp converted to pixels gives the blank row its height.
                    view = new EmptyCell(context, AndroidUtilities.dp(52));
                    break;
                case DIVIDER:
                    view = new DividerCell(context);
                    break;
                case SETTINGS:
                    view = new TextSettingsCell(context);
                    break;
                case DETAIL:
                    view = new TextDetailCell(context);
                    break;
                case CHECK:
                    view = new TextCheckCell(context);
                    break;
                case CHECK_BOX:
                    view = new CheckBoxCell(context, 1);
                    break;
                case RADIO:
                    view = new RadioCell(context);
                    break;
                case INFO:
                    view = new TextInfoPrivacyCell(context);
                    break;
                case TEXT_CELL:
                // Any unknown kind also gets a TextCell, while the bind's default branch leaves
                // such a cell empty.
                default:
                    view = new TextCell(context);
                    break;
            }
            // Every cell spans the list width and takes its own height.
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerListView.Holder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Row row = rows.get(position);
            switch (row.kind) {
                case HEADER:
                    ((HeaderCell) holder.itemView).setText(LocaleController.getString(row.titleRes));
                    break;
                case TEXT_CELL:
                    TextCell cell = (TextCell) holder.itemView;
                    // A text row with an icon shows the coloured icon; one without shows its value
                    // string instead.
                    if (row.iconRes != 0) {
                        cell.setTextAndColorfulIcon(LocaleController.getString(row.titleRes), row.iconRes, row.iconColor, true);
                    } else {
                        cell.setTextAndValue(LocaleController.getString(row.titleRes), LocaleController.getString(row.valueRes), true);
                    }
                    break;
                case SETTINGS:
                    ((TextSettingsCell) holder.itemView).setTextAndValue(
                            LocaleController.getString(row.titleRes),
                            LocaleController.getString(row.valueRes),
                            position != rows.size() - 1);
                    break;
                case DETAIL:
                    ((TextDetailCell) holder.itemView).setTextAndValue(
                            LocaleController.getString(row.titleRes),
                            LocaleController.getString(row.valueRes),
                            true);
                    break;
                case CHECK:
                    ((TextCheckCell) holder.itemView).setTextAndCheck(LocaleController.getString(row.titleRes), toggleOn, true);
                    break;
                case CHECK_BOX:
                    ((CheckBoxCell) holder.itemView).setText(LocaleController.getString(row.titleRes), "", checkboxOn, true);
                    break;
                case RADIO:
                    ((RadioCell) holder.itemView).setText(LocaleController.getString(row.titleRes), radioIndex == 1, false);
                    break;
                case INFO:
                    ((TextInfoPrivacyCell) holder.itemView).setText(LocaleController.getString(row.titleRes));
                    break;
                default:
                    break;
            }
        }
    }
}
