/*
 * Runs a paged introduction tour with Skip and Next buttons and a row of page dots. There is one
 * page per entry in the parallel TITLES and BODIES arrays. PageAdapter creates PageHolders that
 * size the art, fill in the text, play a staggered entrance each time a page attaches and snap
 * back to rest when it detaches. Every page change goes through showPage, which relabels Next,
 * fades Skip and updates each dot through setDot and applyDot; dotColors remembers each dot's
 * current colour. The still flag is read once in onCreate from the system animation setting and
 * turns off all motion. Every exit goes through finishTour, which returns RESULT_OK.
 */
package vellero.selfattendance;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import vellero.selfattendance.util.TourArtView;

public class AppTourActivity extends AppCompatActivity {

    /**
     * Total entrance window that rise splits into a delay and a duration. For startFraction 0.25
     * the delay is round(162.5) = 163 ms and the duration is round(487.5) = 488 ms.
     */
    private static final long ENTRANCE_MS = 650;
    private static final DecelerateInterpolator EASE_OUT = new DecelerateInterpolator(1.5f);
    private static final ArgbEvaluator COLOR = new ArgbEvaluator();

    private static final String PRIVACY_POLICY_URL =
            "https://policy.example/"
                    + "app-privacy-policy/privacy";

    /**
     * TITLES and BODIES are indexed by page position and must have equal length, or bind throws.
     * The last index is the page that shows the privacy link and turns Next into the finish
     * button.
     */
    private static final int[] TITLES = {
            R.string.tour_mark_title, R.string.tour_days_title, R.string.tour_percent_title,
            R.string.tour_salary_title, R.string.tour_reminder_title,
            R.string.tour_backup_title, R.string.tour_privacy_title};
    private static final int[] BODIES = {
            R.string.tour_mark_body, R.string.tour_days_body, R.string.tour_percent_body,
            R.string.tour_salary_body, R.string.tour_reminder_body,
            R.string.tour_backup_body, R.string.tour_privacy_body};

    private ViewPager2 pager;
    private Button skip;
    private Button next;
    private LinearLayout dots;
    /**
     * Set once in onCreate before the adapter exists, so each holder and each page switch sees the
     * same value.
     */
    private boolean still;
    private int accent;
    private int accentFaint;
    /**
     * Mirrors the colour currently set on each dot's drawable, because setDot needs a start colour
     * to animate from.
     */
    private int[] dotColors;

    private class PageHolder extends RecyclerView.ViewHolder {
        final TourArtView art;
        final TextView eyebrow;
        final TextView title;
        final TextView body;
        final TextView link;

        /**
         * coreSide is computed once, when the holder is created, so a recycled holder keeps its
         * art size across pages.
         */
        PageHolder(View view, int coreSide) {
            super(view);
            art = view.findViewById(R.id.tour_art);
            eyebrow = view.findViewById(R.id.tour_eyebrow);
            title = view.findViewById(R.id.tour_title);
            body = view.findViewById(R.id.tour_body);
            link = view.findViewById(R.id.tour_privacy_link);

            // Square art, sized from the pager so every page shows it the same.
            ViewGroup.LayoutParams artParams = art.getLayoutParams();
            artParams.width = coreSide;
            artParams.height = coreSide;

            art.setStill(still);
            // Only the night bit of uiMode is compared, so any mode other than night-yes gets the
            // shadow.
            if ((getResources().getConfiguration().uiMode
                    & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES) {
                // Outside night mode the core is lifted with an accent-tinted shadow.
                art.setElevation(dp(10));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    art.setOutlineSpotShadowColor(accent);
                    art.setOutlineAmbientShadowColor(accent);
                }
            }

            ViewCompat.setAccessibilityHeading(title, true);
            link.setOnClickListener(v -> openPrivacyPolicy());
        }

        void bind(int page) {
            art.setScene(page);
            // The eyebrow appears only on the first page.
            eyebrow.setVisibility(page == 0 ? View.VISIBLE : View.GONE);
            // The first page's title sits under the eyebrow; in landscape the other titles sit
            // right under the scene.
            ViewGroup.MarginLayoutParams titleParams =
                    (ViewGroup.MarginLayoutParams) title.getLayoutParams();
            // Page 0 gets 8dp. Other pages get 0dp in landscape and 40dp in portrait.
            titleParams.topMargin = dp(page == 0 ? 8 : landscape() ? 0 : 40);
            title.setLayoutParams(titleParams);
            title.setText(TITLES[page]);
            body.setText(BODIES[page]);
            // The privacy link shows only on the last page.
            link.setVisibility(page == TITLES.length - 1 ? View.VISIBLE : View.GONE);
        }

        // Runs from onViewAttachedToWindow, once the holder is bound and on screen.
        void enter() {
            if (still) {
                return;
            }
            // The art fades and grows from 0.94 scale without lifting. Each text view lifts 14dp,
            // starting 10%, 15%, 25% and 30% into the window.
            rise(art, 0f, 0, true);
            rise(eyebrow, 0.10f, dp(14), false);
            rise(title, 0.15f, dp(14), false);
            rise(body, 0.25f, dp(14), false);
            rise(link, 0.30f, dp(14), false);
        }

        // Detached pages snap to their settled state so they never come back half-risen.
        void settle() {
            // Scale is reset on every view, which has no effect on those rise never scaled.
            for (View v : new View[] {art, eyebrow, title, body, link}) {
                v.animate().cancel();
                v.setAlpha(1f);
                v.setTranslationY(0f);
                v.setScaleX(1f);
                v.setScaleY(1f);
            }
        }
    }

    private class PageAdapter extends RecyclerView.Adapter<PageHolder> {
        @Override
        public int getItemCount() {
            return TITLES.length;
        }

        @Override
        public PageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_app_tour_page, parent, false);
            // artSide measures the parent passed to onCreateViewHolder, falling back to screen
            // size if it is not laid out yet.
            return new PageHolder(view, artSide(parent));
        }

        @Override
        public void onBindViewHolder(PageHolder holder, int position) {
            // Content only; the entrance starts once the holder is attached.
            holder.bind(position);
        }

        @Override
        public void onViewAttachedToWindow(PageHolder holder) {
            // Runs on every attach, so a page replays its entrance each time it scrolls back into
            // view.
            holder.enter();
        }

        @Override
        public void onViewDetachedFromWindow(PageHolder holder) {
            holder.settle();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_app_tour);

        View root = findViewById(R.id.tour_root);
        // The root is padded by system bars and cutout insets, and the insets are consumed so
        // child views do not pad again.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            return WindowInsetsCompat.CONSUMED;
        });

        // With system animations turned off the tour shows everything without motion.
        still = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? !ValueAnimator.areAnimatorsEnabled()
                : android.provider.Settings.Global.getFloat(getContentResolver(),
                        android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f;
        accent = ContextCompat.getColor(this, R.color.tour_accent);
        // An alpha of 56 out of 255 gives the inactive dots roughly 22% opacity.
        accentFaint = ColorUtils.setAlphaComponent(accent, 56);

        pager = findViewById(R.id.tour_pager);
        skip = findViewById(R.id.tour_skip);
        next = findViewById(R.id.tour_next);
        dots = findViewById(R.id.tour_dots);

        int screenWidthDp = getResources().getConfiguration().screenWidthDp;
        if (screenWidthDp > 600) {
            // On wide screens the surplus width goes into the button's margins.
            ViewGroup.MarginLayoutParams buttonParams =
                    (ViewGroup.MarginLayoutParams) next.getLayoutParams();
            // For a 800dp-wide screen the margin is (800 - 80 - 440) / 2 = 140dp on each side.
            float margin = (screenWidthDp - 80 - 440) / 2f;
            buttonParams.setMarginStart(dp(margin));
            buttonParams.setMarginEnd(dp(margin));
            next.setLayoutParams(buttonParams);
        }

        // Must run before the first showPage, which walks the dot children and reads dotColors.
        buildDots();
        pager.setAdapter(new PageAdapter());
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                showPage(position, !still);
            }
        });
        // Brings the controls in line with the starting page without animating.
        showPage(pager.getCurrentItem(), false);

        skip.setOnClickListener(v -> finishTour());
        next.setOnClickListener(v -> {
            int current = pager.getCurrentItem();
            // On the last page Next finishes the tour instead of paging.
            if (current == TITLES.length - 1) {
                finishTour();
            } else {
                pager.setCurrentItem(current + 1, !still);
            }
        });

        // Back steps to the previous page; on the first page it ends the tour.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                int current = pager.getCurrentItem();
                if (current > 0) {
                    pager.setCurrentItem(current - 1, !still);
                } else {
                    finishTour();
                }
            }
        });
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The pager restores its page; bring the controls in line with it.
        showPage(pager.getCurrentItem(), false);
    }

    private void finishTour() {
        // Skip, Next on the last page and Back on the first page all end with RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }

    private void openPrivacyPolicy() {
        try {
            // If no app can handle the link, the user sees a toast instead of a crash.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_POLICY_URL)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No browser found to open the privacy policy", Toast.LENGTH_SHORT).show();
        }
    }

    /** Side of the square art, fitted to the pager's size. */
    private int artSide(View pagerView) {
        // Prefers the laid-out height, then the measured height, then half the screen height.
        // Width falls back to the full screen width.
        int height = pagerView.getHeight() > 0 ? pagerView.getHeight() : pagerView.getMeasuredHeight();
        if (height <= 0) {
            height = getResources().getDisplayMetrics().heightPixels / 2;
        }
        int width = pagerView.getWidth() > 0 ? pagerView.getWidth()
                : getResources().getDisplayMetrics().widthPixels;
        if (landscape()) {
            int margins = dp(32);
            // Landscape takes the smallest of 240dp, the height less 32dp, and 40% of the width,
            // with a floor of 120dp. At density 2 with height 600 and width 1600 this gives
            // min(480, 536, 640) = 480 px.
            int side = Math.min(dp(240), Math.min(height - margins, Math.round(width * 0.40f)));
            return Math.max(dp(120), side);
        }
        // Portrait takes 48% of the height, capped at 240dp and floored at 150dp, then limited to
        // the width less 64dp, so a narrow screen can drop below the floor.
        int side = Math.min(dp(240), Math.round(height * 0.48f));
        side = Math.max(dp(150), side);
        return Math.min(side, width - dp(64));
    }

    private void showPage(int position, boolean animate) {
        boolean last = position == TITLES.length - 1;
        next.setText(last ? R.string.tour_get_started : R.string.tour_next);
        // Cancelling drops a pending fade-out together with its end action, so Skip is not hidden
        // after a quick return to an earlier page.
        skip.animate().cancel();
        // Disabled at once on the last page, so Skip cannot be tapped while it fades out.
        skip.setEnabled(!last);
        if (last) {
            if (animate) {
                // Fade out, then hide once the fade has finished.
                skip.animate().alpha(0f).setDuration(200)
                        .withEndAction(() -> skip.setVisibility(View.INVISIBLE)).start();
            } else {
                skip.setAlpha(0f);
                skip.setVisibility(View.INVISIBLE);
            }
        } else {
            skip.setVisibility(View.VISIBLE);
            if (animate) skip.animate().alpha(1f).setDuration(200).start();
            else skip.setAlpha(1f);
        }
        for (int i = 0; i < dots.getChildCount(); i++) {
            setDot(i, i == position, animate);
        }
        // The whole row announces the position, for example "page 3 of 7", while the dots
        // themselves stay hidden from accessibility.
        dots.setContentDescription(
                getString(R.string.tour_page_count, position + 1, TITLES.length));
    }

    /** The rail is built once and only its width/colour ever change, so index N is page N. */
    private void buildDots() {
        // One dot per page, so child index i always belongs to page i.
        dotColors = new int[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            GradientDrawable c = new GradientDrawable();
            c.setCornerRadius(dp(4));
            c.setColor(accentFaint);
            dotColors[i] = accentFaint;
            View d = new View(this);
            d.setBackground(c);
            d.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            int s = dp(7);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(s, s);
            lp.setMarginStart(dp(3));
            lp.setMarginEnd(dp(3));
            dots.addView(d, lp);
        }
    }

    /** The active dot stretches into a pill in the accent colour; the others stay small and faint. */
    private void setDot(int index, boolean active, boolean animated) {
        View dot = dots.getChildAt(index);
        // The view tag holds the dot's running animator, so a fresh page change cancels a
        // half-finished one before reading the start width.
        Object running = dot.getTag();
        if (running instanceof ValueAnimator) {
            ((ValueAnimator) running).cancel();
            dot.setTag(null);
        }
        int startWidth = dot.getLayoutParams().width;
        int startColor = dotColors[index];
        int endWidth = dp(active ? 22 : 7);
        int endColor = active ? accent : accentFaint;
        // With nothing to change, or with motion off, the final state is applied in one step.
        if (!animated || (startWidth == endWidth && startColor == endColor)) {
            applyDot(index, endWidth, endColor);
            return;
        }
        ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(250);
        anim.setInterpolator(EASE_OUT);
        anim.addUpdateListener(a -> {
            float f = a.getAnimatedFraction();
            // Width and colour are interpolated together. From 7dp to 22dp at density 2, a
            // fraction of 0.5 gives 14 + 30 × 0.5 = 29 px.
            applyDot(index, Math.round(startWidth + (endWidth - startWidth) * f),
                    (Integer) COLOR.evaluate(f, startColor, endColor));
        });
        // The animator stays in the tag after it ends, until the next setDot call cancels and
        // clears it.
        dot.setTag(anim);
        anim.start();
    }

    private void applyDot(int index, int width, int color) {
        View dot = dots.getChildAt(index);
        // The existing layout params are changed in place, so requestLayout is what applies the
        // new width.
        dot.getLayoutParams().width = width;
        dot.requestLayout();
        ((GradientDrawable) dot.getBackground()).setColor(color);
        // Keeps dotColors matching the drawable, which setDot reads as the next start colour.
        dotColors[index] = color;
    }

    /** Fades and lifts a view into place, starting at startFraction of the entrance time. */
    private void rise(View view, float startFraction, float distance, boolean scale) {
        // Cancelling first and resetting the start state keeps a re-attached page from continuing
        // an earlier entrance midway.
        view.animate().cancel();
        view.setAlpha(0f);
        view.setTranslationY(distance);
        if (scale) {
            view.setScaleX(0.94f);
            view.setScaleY(0.94f);
        }
        view.animate()
                .alpha(1f).translationY(0).scaleX(1f).scaleY(1f)
                .setStartDelay(Math.round(ENTRANCE_MS * startFraction))
                .setDuration(Math.round(ENTRANCE_MS * (1f - startFraction)))
                .setInterpolator(EASE_OUT)
                .start();
    }

    private boolean landscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private int dp(float value) {
        // Rounds to whole pixels, so dp(7) at density 2.625 gives 18.375, which rounds to 18.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
