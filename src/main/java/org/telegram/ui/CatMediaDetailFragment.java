/*
 * Builds a scrolling detail screen for one title: a fixed-height header of poster, gradient scrim
 * and title block, then a body with an action row, overview text, a people list and, for series
 * only, an episode list. The like and seen buttons read and write the CatMediaLibrary singleton,
 * and refreshLibraryState restyles both buttons after each toggle, so it only works once both
 * buttons exist. The Play button and every episode row go through openPlayer, which opens
 * CatMediaPlayerFragment and ignores a null episode. A single scroll listener drives the header
 * parallax and fades in the action bar background, shadow and title.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.LayoutHelper;

/** Detail screen for a single title: header, actions, overview, people and episodes. */
public class CatMediaDetailFragment extends BaseFragment {

    /**
     * Fixed at construction; every view built in createView reads its text, colors and episodes
     * from this one title.
     */
    private final CatMediaModels.Title title;
    /**
     * Null until createView builds it; refreshLibraryState returns early while either toggle
     * button is still null.
     */
    private TextView likeButton;
    private TextView seenButton;
    /**
     * May be null, so every use is guarded; it starts fully transparent and its alpha follows
     * scroll progress.
     */
    private View actionBarTitle;

    public CatMediaDetailFragment(CatMediaModels.Title title) {
        this.title = title;
    }

    @Override
    public View createView(Context context) {
        // The bar starts clear so the poster shows through under it; the scroll listener later
        // fills it with black in proportion to scroll distance.
        actionBar.setBackgroundColor(Color.TRANSPARENT);
        actionBar.setCastShadows(false);
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setAllowOverlayTitle(false);
        actionBar.setTitle(title.name);
        actionBar.setTitleColor(Color.WHITE);
        actionBar.setItemsColor(Color.WHITE, false);
        actionBarTitle = actionBar.getTitleTextView();
        if (actionBarTitle != null) {
            // The bar title is hidden at first because the hero title already shows the name
            // inside the header; it fades in as the header scrolls away.
            actionBarTitle.setAlpha(0f);
        }
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // The back button is handled here as item id -1 and closes the fragment; other ids
                // are ignored.
                if (id == -1) {
                    finishFragment();
                }
            }
        });

        FrameLayout root = new FrameLayout(context);
        // This near-black page color is the same one the active toggle and Play buttons use for
        // their text.
        root.setBackgroundColor(0xFF0B0D12);

        final ScrollView scroll = new ScrollView(context);
        scroll.setFillViewport(false);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setClipToPadding(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        root.addView(scroll, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(column, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        // Cinematic header: poster + readable layered scrim + title block.
        final int headerHeight = AndroidUtilities.dp(340);
        FrameLayout header = new FrameLayout(context);
        final CatMediaPoster poster = new CatMediaPoster(context);
        // A corner radius of 0 lets the poster fill the header edge to edge.
        poster.setColors(title).setCornerRadius(0);
        header.addView(poster, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 340));
        // The scrim is added after the poster, so it draws on top and darkens the poster behind
        // the white title text.
        final HeaderScrim scrim = new HeaderScrim(context);
        header.addView(scrim, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 340));

        final LinearLayout hero = new LinearLayout(context);
        hero.setOrientation(LinearLayout.VERTICAL);
        hero.setPadding(AndroidUtilities.dp(20), 0, AndroidUtilities.dp(20), 0);
        // The hero block is pinned to the bottom of the header with an 18 bottom margin, placing
        // the title over the darkest stop of the scrim gradient.
        header.addView(hero, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM,
                0, 0, 0, 18));

        TextView heroTitle = new TextView(context);
        heroTitle.setText(title.name);
        heroTitle.setTextColor(Color.WHITE);
        heroTitle.setTextSize(28);
        heroTitle.setTypeface(AndroidUtilities.bold());
        // A faint shadow keeps the white title readable where the poster is light.
        heroTitle.setShadowLayer(AndroidUtilities.dp(2), 0, AndroidUtilities.dp(1), 0x33000000);
        hero.addView(heroTitle, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        TextView meta = new TextView(context);
        // The meta line joins kind, year and optional extras with " · "; see buildMeta.
        meta.setText(buildMeta());
        meta.setTextColor(0xD9FFFFFF);
        meta.setTextSize(13);
        hero.addView(meta, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 6, 0, 0));

        // The header row uses the same 340 height as the poster and scrim, so all three stacked
        // layers cover exactly the same area.
        column.addView(header, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 340));

        // Content panel.
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(AndroidUtilities.dp(20), AndroidUtilities.dp(6), AndroidUtilities.dp(20), AndroidUtilities.dp(24));

        // Action row: Play + like + seen.
        LinearLayout actions = new LinearLayout(context);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        // The label depends on whether the title is a series, and a click plays whatever
        // CatMediaModels.nextEpisode returns; if that is null, openPlayer does nothing.
        TextView play = actionButton(context, title.isSeries()
                ? LocaleController.getString(R.string.CatMediaPlayEpisode) : LocaleController.getString(R.string.CatMediaPlay), true);
        play.setOnClickListener(v -> openPlayer(CatMediaModels.nextEpisode(title)));
        // With width 0 and weight 1, Play takes all the width left over after the two wrap-content
        // toggles.
        actions.addView(play, LayoutHelper.createLinear(0, 44, 1f));

        // Starts with an empty label because refreshLibraryState sets the real text and style a
        // few lines later.
        likeButton = actionButton(context, "", false);
        LinearLayout.LayoutParams lp = LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, 44);
        // In RTL the buttons run the other way, so the 10 gap moves to the right margin to stay
        // between the buttons.
        if (LocaleController.isRTL) {
            lp.rightMargin = AndroidUtilities.dp(10);
        } else {
            lp.leftMargin = AndroidUtilities.dp(10);
        }
        actions.addView(likeButton, lp);
        likeButton.setOnClickListener(v -> toggleLiked());

        seenButton = actionButton(context, "", false);
        lp = LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, 44);
        if (LocaleController.isRTL) {
            lp.rightMargin = AndroidUtilities.dp(10);
        } else {
            lp.leftMargin = AndroidUtilities.dp(10);
        }
        actions.addView(seenButton, lp);
        seenButton.setOnClickListener(v -> toggleSeen());
        // This must run after both toggle buttons are assigned; otherwise it returns early and the
        // buttons stay blank until the first click.
        refreshLibraryState();
        body.addView(actions, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 14, 0, 0));
        // Each view in this array fades and slides in 90 ms after the one before it; with only the
        // action row, the single delay is 0.
        View[] staggered = { actions };
        // Posted to the view's message queue so the starting alpha and offset are applied after
        // createView returns, instead of while the tree is still being built.
        root.post(() -> {
            for (int i = 0; i < staggered.length; ++i) {
                final View v = staggered[i];
                v.setAlpha(0f);
                v.setTranslationY(AndroidUtilities.dp(18));
                // Each view starts 18 dp lower and fully transparent and eases up over 360 ms; a
                // second entry would start at i = 1, that is 90 ms later.
                v.animate().alpha(1f).translationY(0).setStartDelay(i * 90L).setDuration(360)
                        .setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT).start();
            }
        });

        TextView overview = new TextView(context);
        overview.setText(title.overview);
        overview.setTextColor(0xCCFFFFFF);
        overview.setTextSize(14);
        // This adds 3 dp of extra spacing between lines and keeps the spacing multiplier at 1.
        overview.setLineSpacing(AndroidUtilities.dp(3), 1f);
        LinearLayout.LayoutParams op = LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT);
        op.topMargin = AndroidUtilities.dp(14);
        body.addView(overview, op);

        // The people block, with its 18 top margin, is added only when the title lists at least
        // one person.
        if (!title.people.isEmpty()) {
            LinearLayout people = new LinearLayout(context);
            people.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams pp = LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT);
            pp.topMargin = AndroidUtilities.dp(18);
            for (CatMediaModels.Person person : title.people) {
                TextView line = new TextView(context);
                line.setText(person.role + " · " + person.name);
                // Roles whose text starts with "Director" (case-sensitive) are drawn brighter
                // (0xCC alpha) than all other roles (0x99).
                line.setTextColor(person.role.startsWith("Director") ? 0xCCFFFFFF : 0x99FFFFFF);
                line.setTextSize(13);
                line.setPadding(0, 0, 0, AndroidUtilities.dp(3));
                people.addView(line, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
            }
            body.addView(people, pp);
        }

        // Movies skip both the section label and the list.
        if (title.isSeries()) {
            TextView label = sectionLabel(context, LocaleController.getString(R.string.CatMediaEpisodes));
            LinearLayout.LayoutParams lblp = LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT);
            lblp.topMargin = AndroidUtilities.dp(26);
            body.addView(label, lblp);
            body.addView(episodeList(context), LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 8, 0, 0));
        }

        column.addView(body, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        // Header parallax and action bar fade-in, driven by one scroll signal.
        scroll.setOnScrollChangeListener((sv, sx, sy, ox, oy) -> {
            // Parallax is capped at the header height, and the poster and scrim move down at 0.45
            // of the scroll. For sy = 200 px, p = 90, so the poster appears to rise at 55% of the
            // content's speed, while the hero moves 31.5 px and rises faster; past headerHeight, p
            // stays at 0.45 × headerHeight.
            final float p = Math.min(sy, headerHeight) * 0.45f;
            poster.setTranslationY(p);
            scrim.setTranslationY(p);
            hero.setTranslationY(p * 0.35f);
            // Progress goes from 0 to 1 over the first 180 dp of scroll; for example, a scroll of
            // 90 dp gives 0.5.
            float progress = Math.min(1f, sy / (float) AndroidUtilities.dp(180));
            // Puts the alpha in the top byte of an otherwise black color: progress 0.5 gives
            // (int)127.5 = 127, so the result is 0x7F000000. Shadows only appear once progress
            // passes 0.6.
            actionBar.setBackgroundColor(((int) (255 * progress)) << 24);
            actionBar.setCastShadows(progress > 0.6f);
            if (actionBarTitle != null) {
                actionBarTitle.setAlpha(progress);
            }
        });

        fragmentView = root;
        return root;
    }

    /**
     * Builds "kind · year", then adds the rating, the first quality label, and either the season
     * count or the runtime. For example, a movie rated 8 comes out as "<kind> · <year> · 8.0 ·
     * <quality> · <minutes> min".
     */
    private String buildMeta() {
        StringBuilder sb = new StringBuilder();
        sb.append(title.kindLabel()).append(" · ").append(title.year);
        // A rating of zero or less is left out entirely; Locale.US keeps the decimal separator a
        // dot whatever the device locale.
        if (title.rating > 0) {
            sb.append(" · ").append(String.format(Locale.US, "%.1f", title.rating));
        }
        // Only the first episode's first quality is shown; both lists are checked first so an
        // empty one just skips this part.
        if (!title.episodes.isEmpty() && !title.episodes.get(0).qualities.isEmpty()) {
            sb.append(" · ").append(title.episodes.get(0).qualities.get(0).label);
        }
        if (title.isSeries()) {
            // Episodes are stored season by season, so the last one's season is the season count.
            sb.append(" · ").append(LocaleController.formatString(R.string.CatMediaSeasonCount, title.episodes.get(title.episodes.size() - 1).season));
        } else {
            // Non-series titles show their total runtime in minutes instead of a season count.
            sb.append(" · ").append(title.totalMinutes()).append(" min");
        }
        return sb.toString();
    }

    /**
     * Builds one row per episode in stored order: a fixed-width number column, then the title and
     * a progress/duration line. Tapping a row opens the player on that exact episode.
     */
    private View episodeList(Context context) {
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < title.episodes.size(); ++i) {
            final CatMediaModels.Episode ep = title.episodes.get(i);
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // A rounded ripple background (12 dp corners) gives each row visible touch feedback on
            // the dark page.
            row.setBackground(Theme.createRadSelectorDrawable(0x22FFFFFF, AndroidUtilities.dp(12), AndroidUtilities.dp(12)));
            row.setPadding(AndroidUtilities.dp(12), AndroidUtilities.dp(10), AndroidUtilities.dp(12), AndroidUtilities.dp(10));

            TextView number = new TextView(context);
            number.setText(String.valueOf(ep.number));
            number.setTextColor(0x66FFFFFF);
            number.setTextSize(18);
            number.setTypeface(AndroidUtilities.bold());
            number.setGravity(Gravity.CENTER);
            number.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            // The fixed 34 width keeps episode titles lined up, whether the number has one digit
            // or two.
            row.addView(number, LayoutHelper.createLinear(34, LayoutHelper.WRAP_CONTENT));

            LinearLayout text = new LinearLayout(context);
            text.setOrientation(LinearLayout.VERTICAL);

            TextView nameView = new TextView(context);
            nameView.setText(ep.title);
            nameView.setTextColor(Color.WHITE);
            nameView.setTextSize(14);
            nameView.setMaxLines(1);
            nameView.setEllipsize(TextUtils.TruncateAt.END);
            text.addView(nameView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

            TextView durationView = new TextView(context);
            // These thresholds match CatMediaLibrary.savePosition: 0.97 or more counts as seen,
            // and above 0.01 shows a rounded percent (0.456 shows as "46% · "). Anything else,
            // including a stored -1, shows only the minutes.
            if (ep.progress >= 0.97f) {
                durationView.setText(LocaleController.getString(R.string.CatMediaSeen) + " · " + ep.minutes + " min");
            } else if (ep.progress > 0.01f) {
                durationView.setText(Math.round(ep.progress * 100) + "% · " + ep.minutes + " min");
            } else {
                durationView.setText(ep.minutes + " min");
            }
            durationView.setTextColor(0x99FFFFFF);
            durationView.setTextSize(12);
            text.addView(durationView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 2, 0, 0));

            // Width 0 with weight 1 fills the rest of the row; the 10 margin sits on the side
            // facing the number, so it swaps sides in RTL.
            row.addView(text, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f, LocaleController.isRTL ? 0 : 10, 0, LocaleController.isRTL ? 10 : 0, 0));
            // The lambda captures this iteration's final ep, so each row opens its own episode.
            row.setOnClickListener(v -> openPlayer(ep));
            list.addView(row, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 0, 0, 4));
        }
        return list;
    }

    private void toggleLiked() {
        // Reads the current state from the library and writes its inverse, so repeated taps
        // alternate between liked and not liked.
        final boolean liked = !CatMediaLibrary.get().isLiked(title.id);
        CatMediaLibrary.get().setLiked(title.id, liked);
        refreshLibraryState();
    }

    private void toggleSeen() {
        final CatMediaLibrary library = CatMediaLibrary.get();
        // markSeen and clearSeen only rewrite preferences when the set actually changes.
        if (library.isSeen(title.id)) {
            library.clearSeen(title.id);
        } else {
            library.markSeen(title.id);
        }
        refreshLibraryState();
    }

    /**
     * Reads both flags from the library every time, so the buttons reflect changes made elsewhere,
     * such as savePosition marking a title seen after playback.
     */
    private void refreshLibraryState() {
        if (likeButton == null || seenButton == null) {
            return;
        }
        final CatMediaLibrary library = CatMediaLibrary.get();
        final boolean liked = library.isLiked(title.id);
        final boolean seen = library.isSeen(title.id);
        styleToggle(likeButton, LocaleController.getString(R.string.CatMediaLiked), liked);
        styleToggle(seenButton, LocaleController.getString(R.string.CatMediaSeen), seen);
    }

    private void styleToggle(TextView button, String label, boolean active) {
        // An active toggle gets a "✓ " prefix and the same white fill with dark text as the
        // primary Play button; an inactive one gets the translucent secondary style.
        button.setText((active ? "✓ " : "") + label);
        if (active) {
            button.setTextColor(0xFF0B0D12);
            button.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(22), Color.WHITE));
        } else {
            button.setTextColor(Color.WHITE);
            button.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(22), 0x2BFFFFFF));
        }
    }

    private void openPlayer(CatMediaModels.Episode episode) {
        // A null episode, for example when nextEpisode has nothing to offer, is silently ignored.
        if (episode == null) {
            return;
        }
        presentFragment(new CatMediaPlayerFragment(title, episode));
    }

    private static TextView actionButton(Context context, String label, boolean primary) {
        TextView button = new TextView(context);
        button.setText(label);
        button.setTextSize(14);
        button.setTypeface(AndroidUtilities.bold());
        button.setGravity(Gravity.CENTER);
        button.setPadding(AndroidUtilities.dp(22), 0, AndroidUtilities.dp(22), 0);
        // A primary button is a white pill with page-colored text; others are translucent white
        // pills with white text, all using a 22 dp radius.
        if (primary) {
            button.setTextColor(0xFF0B0D12);
            button.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(22), Color.WHITE));
        } else {
            button.setTextColor(Color.WHITE);
            button.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(22), 0x2BFFFFFF));
        }
        return button;
    }

    private static TextView sectionLabel(Context context, String label) {
        TextView tv = new TextView(context);
        tv.setText(label);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(17);
        tv.setTypeface(AndroidUtilities.bold());
        return tv;
    }

    /**
     * Fills its whole bounds with a vertical gradient: dark at the top behind the action bar,
     * lighter at 42%, and almost opaque at the bottom where the header meets the body.
     */
    private static class HeaderScrim extends View {
        private final Paint paint = new Paint();

        HeaderScrim(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The shader is created once, on the first draw, from the height at that moment, and
            // then reused on every later draw.
            if (paint.getShader() == null) {
                paint.setShader(new LinearGradient(0, 0, 0, getHeight(),
                        new int[] { 0xCC000000, 0x33000000, 0xF2090B10 },
                        new float[] { 0f, 0.42f, 1f }, Shader.TileMode.CLAMP));
            }
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        }
    }
}
