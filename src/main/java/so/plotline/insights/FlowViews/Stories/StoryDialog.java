/*
 * Shows a full-screen dialog that plays a list of stories, one story at a time, each as a pager of
 * slides with a row of progress bars and an overlay step view at the bottom. reloadStory binds the
 * header, rebuilds the pager and bars for the current story and builds the overlay, and the story
 * and slide navigation methods move the pager and repeat those steps. A Handler loop polls the
 * current slide's bar every 100ms and calls nextSlide once the bar is full, while the bar's
 * animation runs only after startProgress marks the slide as started. The pin setting decides
 * whether the current story comes from the currentStory field, over a private copy of the list, or
 * from stories.get(storyIndex). Constructing the dialog disables Plotline, and dismiss, or show's
 * early exit, enables it again and calls the dismiss listener.
 */
package so.plotline.insights.FlowViews.Stories;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.google.android.material.textview.MaterialTextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import so.plotline.insights.AppStateManager;
import so.plotline.insights.Database.StoryViewSaveTask;
import so.plotline.insights.FlowViews.DimenUtils;
import so.plotline.insights.FlowViews.StepViewFactory;
import so.plotline.insights.Helpers.Analytics;
import so.plotline.insights.Helpers.ColorUtils;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.Action;
import so.plotline.insights.Models.Layout;
import so.plotline.insights.Models.Slide;
import so.plotline.insights.Models.Story;
import so.plotline.insights.Models.StoryWidgetConfig;
import so.plotline.insights.Network.ApiClient;
import so.plotline.insights.Plotline;
import so.plotline.insights.PlotlineWidget;
import so.plotline.insights.R;
import so.plotline.insights.Tasks.TaskExecutor;
import so.plotline.insights.Track;

/**
 * The dialog passes itself to StoryPagerAdapter as its StoryNavigator; the overridden navigator
 * methods below are how slides, pause and resume, and actions reach it.
 */
public class StoryDialog extends Dialog implements StoryNavigator {
    public FrameLayout storyContainer;
    public ViewPager2 storyPager;
    public List<Story> stories;
    public ImageView thumbnailView;
    public MaterialTextView titleView;
    public ObjectAnimator progressAnimator;
    public ImageView closeButton;
    public LinearLayout progressContainer;
    /**
     * The polling loop now posted on handler, or null when the loop is stopped.
     */
    public Runnable progressRunnable;
    public Handler handler = new Handler();
    /**
     * Ids of slides for which startProgress has run; buildProgressBars restarts the bar animation
     * only for these, and entries stay for the dialog's lifetime.
     */
    public HashMap<String, Boolean> startedSlideIds = new HashMap<>();
    public int storyIndex;

    public View currentStepView;
    public View fadingOverlay;
    public View fadingOverlayBottom;

    /**
     * Assigned only in pin mode, where getCurrentStory returns it instead of indexing the list.
     */
    public Story currentStory;

    public StoryWidgetConfig storySettings;
    public ViewPager2.OnPageChangeCallback pageChangeCallback;
    /**
     * Story id to the last viewed slide index; setupPager resumes at the slide after it.
     */
    public Map<String, Integer> storyViewData = new HashMap<>();
    public final StoriesAdapter.DismissListener dismissListener;

    public StoryDialog(
            @NonNull Context context,
            List<Story> stories,
            int storyIndex,
            StoryWidgetConfig storySettings,
            Map<String, Integer> storyViewData,
            StoriesAdapter.DismissListener dismissListener
    ) {
        super(context, R.style.plotline_dialog_fullscreen);

        boolean shouldPinDialogStory = Plotline.getInstance().getShouldPinStoryDialogStory();
        if (shouldPinDialogStory) {
            // Copies the list, so later changes to the caller's list do not shift which story an
            // index selects.
            stories = new ArrayList<>(stories);
        }
        this.stories = stories;
        this.storyIndex = storyIndex;
        if (shouldPinDialogStory) {
            try {
                // An out-of-range index is logged and leaves currentStory null, which makes show()
                // exit without showing the dialog.
                this.currentStory = stories.get(storyIndex);
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
        this.storySettings = storySettings;
        this.storyViewData = storyViewData;
        this.dismissListener = dismissListener;
        // Plotline stays disabled while this dialog exists; dismiss and the early exit in show
        // turn it back on.
        Plotline.setShouldDisablePlotline(true);
    }

    /**
     * Every call ends the dialog: after the effect, including an unknown or null effect type, a
     * click event is tracked for the current story and slide and the dialog is dismissed.
     */
    public final void handleEffect(String name, String effectType, String value, String platform) {
        Activity activity = Track.getActivityFromContext(this.getContext());
        if (effectType != null) {
            switch (effectType) {
                case "REDIRECT":
                    // A null platform is not Android, so the effect is skipped and the click event
                    // and the dismiss still follow.
                    if (value != null && "ANDROID".equals(platform)) {
                        try {
                            // A registered redirect listener takes the URL instead of an
                            // ACTION_VIEW intent; with no activity, nothing is opened.
                            if (Plotline.getInstance().getPlotlineRedirectUrlListener() != null) {
                                Plotline.getInstance().getPlotlineRedirectUrlListener().onPlotlineRedirectUrl(value);
                            } else {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(value));
                                if (activity != null) {
                                    activity.startActivity(intent);
                                }
                            }

                        } catch (Exception e) {
                            // Failures such as no app to handle the URI are logged, and the click
                            // event and dismiss still follow.
                            DebugHelper.logException(e);
                        }
                    }
                    break;
                // The same as in a widget's step: the host's callback, the push prompts, the clipboard.
                case "CALLBACK":
                case "REQUEST_PUSH_PERMISSION":
                case "REDIRECT_TO_SETTINGS":
                case "COPY_TEXT":
                    PlotlineWidget.carryOutEffect(getContext(), effectType, value, platform);
                    break;
            }
        }
        ApiClient.trackStoryEvent(getCurrentStory().storyId, getCurrentSlide().slideId, "click", name, false);
        dismiss();
    }

    /**
     * Rebuilds one bar per slide of the current story, filling the bars before the pager's current
     * item and leaving the rest empty, then restarts the polling loop.
     */
    public final void buildProgressBars() {
        boolean shouldPinDialogStory = Plotline.getInstance().getShouldPinStoryDialogStory();
        try {
            progressContainer.removeAllViews();
            if (!shouldPinDialogStory) {
                stopProgressTimer();
            }
            int totalSlides = getCurrentStory().slides.size();
            // The margin below is the 3dp gap that computeBarWidth subtracts. With 4 slides on a
            // 1080px screen at density 3: (1080 − 27) / 4 = 263px per bar, plus 3 × 9px of
            // margins, which gives 1079px in total.
            double barWidth = computeBarWidth(totalSlides);
            double barSpacing = DimenUtils.dpToPx(3);

            for (int i = 0; i < totalSlides; i++) {
                ProgressBar progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
                ColorUtils.setProgressTint(progressBar, Color.parseColor("#ffffff"));
                ColorUtils.setProgressBackgroundTint(progressBar, Color.parseColor("#898989"));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) barWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                if (i < totalSlides - 1) {
                    params.setMargins(0, 0, (int) barSpacing, 0);
                }
                progressBar.setLayoutParams(params);
                progressContainer.addView(progressBar);

                // Filled bars for earlier slides keep the row correct when the story opens past
                // its first slide.
                if (i < storyPager.getCurrentItem()) {
                    progressBar.setProgress(100);
                } else {
                    progressBar.setProgress(0);
                }
            }
            if (shouldPinDialogStory) {
                // Both modes stop the loop before startProgressTimer runs, so only one polling
                // loop is posted; without the stop each rebuild would add another.
                stopProgressTimer();
            }
            startProgressTimer();
            // A slide not yet started keeps its bar at 0, so the loop polls without advancing
            // until startProgress is called for it.
            if (startedSlideIds.containsKey(getCurrentSlide().slideId)) {
                startProgress();
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Splits the width from DimenUtils.getWidth evenly after removing one 3dp gap between each
     * pair of bars.
     */
    public final double computeBarWidth(int totalSlides) {
        double screenWidth = DimenUtils.getWidth(getContext(), 0);
        double barSpacing = (double) DimenUtils.dpToPx(3) * (totalSlides - 1);
        return (screenWidth - barSpacing) / totalSlides;
    }

    /**
     * Replaces progressAnimator with a linear 0 to 100 animation lasting slide.duration
     * milliseconds; pause, resume and dismiss act only on this latest animator, and the polling
     * loop advances once the bar reaches 100.
     */
    public final void animateProgress(ProgressBar progressBar, Slide slide) {
        progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", 0, 100);
        progressAnimator.setDuration(slide.duration);
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.start();
    }

    /**
     * Resumes one slide after the saved index, or at 0 when nothing later exists: with 4 slides,
     * saved 1 gives 2, saved 3 gives 0, and no saved entry (-1) gives 0.
     */
    public final void setupPager() {
        Story story = getCurrentStory();

        int startPosition = -1;

        if (storyViewData.containsKey(story.storyId)) {
            startPosition = storyViewData.get(story.storyId);
        }

        if (story.slides.size() - 1 > startPosition) {
            startPosition = startPosition + 1;
        } else {
            startPosition = 0;
        }

        // Requires the context's activity to be a FragmentActivity; otherwise the cast throws.
        StoryPagerAdapter adapter = new StoryPagerAdapter(
                (FragmentActivity) Track.getActivityFromContext(this.getContext()),
                story.slides,
                storySettings,
                this,
                story
        );
        storyPager.setAdapter(adapter);

        // Each reloadStory replaces the callback of the story shown before.
        if (pageChangeCallback != null) {
            storyPager.unregisterOnPageChangeCallback(pageChangeCallback);
        }
        storyPager.registerOnPageChangeCallback(pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                Slide slide = getCurrentSlide();
                if (slide != null) {
                    setOverlaysVisible(slide.showOverlay);
                }

                // Rebinding the selected page lets the adapter refresh it each time it becomes
                // current.
                adapter.notifyItemChanged(position);
            }
        });

        storyPager.setCurrentItem(startPosition);

        Slide slide = getCurrentSlide();
        if (slide != null) {
            setOverlaysVisible(slide.showOverlay);
        }

        // Bars are built only after the current item is set, since their fill and the polled bar
        // depend on it.
        buildProgressBars();
        trackSlideView();
    }

    /**
     * Builds the overlay from the current slide's overlayLayout as a FlowStep keyed by the slide
     * id and adds it at the bottom centre of the container. Pin mode removes the old view first
     * and stops on an out-of-range index; otherwise the old view is removed only once an activity
     * is found, so without one the previous overlay stays.
     */
    public final void showStepOverlay() {
        try {
            boolean shouldPinDialogStory = Plotline.getInstance().getShouldPinStoryDialogStory();
            List<Slide> slides = getCurrentStory().slides;
            int slidePosition = storyPager.getCurrentItem();
            if (shouldPinDialogStory) {
                storyContainer.removeView(currentStepView);
                currentStepView = null;
                if (slidePosition < 0) {
                    return;
                } else if (slidePosition >= slides.size()) {
                    return;
                }
            }
            Slide slide = slides.get(slidePosition);

            FlowStep stepData = new FlowStep();
            stepData.stepId = slide.slideId;
            stepData.layout = slide.overlayLayout;

            Activity activity = Track.getActivityFromContext(this.getContext());
            if (activity == null) {
                return;
            }
            if (!shouldPinDialogStory) {
                storyContainer.removeView(currentStepView);
            }
            // Any action in the step view runs the action that was reported.
            currentStepView = StepViewFactory.createFlowView(
                    activity,
                    stepData,
                    new AppStateManager.ActionCallback() {
                        @Override
                        public void handle(String stepId, String action, String effect, String target, String platform, Boolean requireDismiss, Boolean isDismissed) {
                            onPlotlineAction(stepId, action, effect, target, platform);
                        }
                    }
            );
            if (currentStepView != null) {
                currentStepView.setLayoutParams(new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.BOTTOM | Gravity.CENTER
                ));

                storyContainer.addView(currentStepView);
                Analytics.trackView(currentStepView);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * The overlay comes last because it reads the pager position that setupPager sets.
     */
    public final void reloadStory() {
        bindStoryHeader();
        setupPager();
        showStepOverlay();
    }

    /**
     * In pin mode this can return null; otherwise it indexes the list directly and throws when
     * storyIndex is out of range.
     */
    public final Story getCurrentStory() {
        boolean shouldPinDialogStory = Plotline.getInstance().getShouldPinStoryDialogStory();
        return shouldPinDialogStory ? currentStory : stories.get(storyIndex);
    }

    /**
     * Falls back to the first slide when the pager index cannot be read or is out of range, and
     * returns null when there is no story or it has no slides.
     */
    public final Slide getCurrentSlide() {
        try {
            int slideIndex = storyPager.getCurrentItem();
            return getCurrentStory().slides.get(slideIndex);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        if (getCurrentStory() != null && getCurrentStory().slides != null && !getCurrentStory().slides.isEmpty()) {
            return getCurrentStory().slides.get(0);
        }
        return null;
    }

    public final void trackSlideView() {
        String storyId = getCurrentStory().storyId;
        // True only on the last slide: with 4 slides and current item 3, 4 == 3 + 1.
        boolean lastElement = getCurrentStory().slides.size() == storyPager.getCurrentItem() + 1;
        ApiClient.trackStoryEvent(
                storyId,
                getCurrentSlide().slideId,
                "show",
                "",
                lastElement
        );

        // Records the story id, slide index and the story's contentHash through StoryViewSaveTask
        // on TaskExecutor.
        TaskExecutor.execute(new StoryViewSaveTask(storyId, storyPager.getCurrentItem(), getCurrentStory().contentHash));
    }

    /**
     * Each run checks the current bar; while it is below 100, or when there is no bar for the
     * index, the runnable posts itself again. Once full it calls nextSlide and does not repost,
     * and nextSlide's rebuild of the bars starts a fresh loop.
     */
    public final void startProgressTimer() {
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                ProgressBar currentProgressBar = getCurrentProgressBar();
                if (currentProgressBar != null && currentProgressBar.getProgress() >= 100) {
                    // Next slide
                    nextSlide();
                } else {
                    // Continue the loop
                    handler.postDelayed(this, 100); // Loop every 100ms
                }
            }
        };
        handler.post(progressRunnable);
    }

    /**
     * A second call does nothing, because the field is already null.
     */
    public final void stopProgressTimer() {
        if (progressRunnable != null) {
            handler.removeCallbacks(progressRunnable);
            progressRunnable = null;
        }
    }

    /**
     * Bars are children of progressContainer in slide order, so the pager index selects the bar;
     * null when no bar exists at that index.
     */
    public final ProgressBar getCurrentProgressBar() {
        int currentIndex = storyPager.getCurrentItem();
        if (progressContainer != null && currentIndex < progressContainer.getChildCount()) {
            return (ProgressBar) progressContainer.getChildAt(currentIndex);
        }
        return null;
    }

    @Override
    public final void fadeOut(View view) {
        if (view == null) {
            return;
        }

        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
        fadeOut.setDuration(300);
        fadeOut.start();
    }

    public final void fadeIn(View view) {
        if (view == null) {
            return;
        }

        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
        fadeIn.setDuration(300);
        fadeIn.start();
    }

    /**
     * GONE takes the overlays out of layout instead of just hiding them.
     */
    public final void setOverlaysVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        if (this.fadingOverlay != null) {
            this.fadingOverlay.setVisibility(visibility);
        }
        if (this.fadingOverlayBottom != null) {
            this.fadingOverlayBottom.setVisibility(visibility);
        }
    }

    // Story functions

    @Override
    public void nextStory() {
        // Moving past the last story dismisses the dialog. In pin mode currentStory must follow
        // storyIndex, because getCurrentStory reads the field.
        if (storyIndex < stories.size() - 1) {
            storyIndex++;
            if (Plotline.getInstance().getShouldPinStoryDialogStory()) {
                currentStory = stories.get(storyIndex);
            }
            reloadStory();
        } else {
            dismiss();
        }
    }

    @Override
    public void previousStory() {
        if (storyIndex > 0) {
            storyIndex--;
            if (Plotline.getInstance().getShouldPinStoryDialogStory()) {
                currentStory = stories.get(storyIndex);
            }
            reloadStory();
        } else {
            dismiss();
        }
    }

    // Slide functions

    @Override
    public void nextSlide() {
        int currentItem = storyPager.getCurrentItem();
        // With no adapter, the current slide is treated as the last and the next story is loaded.
        if (storyPager.getAdapter() == null || currentItem >= storyPager.getAdapter().getItemCount() - 1) {
            nextStory(); // Go to next story if on last slide
        } else {
            // The slide steps run in this order because tracking, bar fill and the overlay all
            // read the new pager position.
            storyPager.setCurrentItem(currentItem + 1, false);
            trackSlideView();
            buildProgressBars();
            showStepOverlay();
            Slide slide = getCurrentSlide();
            if (slide != null) {
                setOverlaysVisible(slide.showOverlay);
            }
        }
    }

    @Override
    public void previousSlide() {
        int currentItem = storyPager.getCurrentItem();
        // On the first slide, going back moves to the previous story, and at the first story the
        // dialog is dismissed.
        if (currentItem > 0) {
            storyPager.setCurrentItem(currentItem - 1, false);
            trackSlideView();
            buildProgressBars();
            showStepOverlay();
            Slide slide = getCurrentSlide();
            if (slide != null) {
                setOverlaysVisible(slide.showOverlay);
            }
        } else { // Go to prev story if on first slide
            previousStory();
        }
    }

    /**
     * The index is handed to the pager unchanged, and the rest repeats the steps of nextSlide.
     */
    public void goToSlide(int index) {
        storyPager.setCurrentItem(index, false);
        trackSlideView();
        buildProgressBars();
        showStepOverlay();
        Slide slide = getCurrentSlide();
        if (slide != null) {
            setOverlaysVisible(slide.showOverlay);
        }
    }

    // Listeners

    @Override
    public void onPause() {
        fadeOut(titleView);
        fadeOut(thumbnailView);
        fadeOut(progressContainer);
        fadeOut(closeButton);
        fadeOut(currentStepView);
        if (progressAnimator != null && progressAnimator.isRunning()) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                progressAnimator.pause();
            }
        }
        stopProgressTimer();
    }

    @Override
    public void onResume() {
        fadeIn(titleView);
        fadeIn(thumbnailView);
        fadeIn(progressContainer);
        fadeIn(closeButton);
        fadeIn(currentStepView);
        // Only a paused animator is resumed, and the polling loop is started again.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT && progressAnimator != null
                && progressAnimator.isPaused()) {
            progressAnimator.resume();
        }
        startProgressTimer();
    }

    @Override
    public void closeStory() {
        dismiss();
    }

    @Override
    public void startProgress() {
        startedSlideIds.put(getCurrentSlide().slideId, true);
        ProgressBar currentProgressBar = getCurrentProgressBar();
        animateProgress(currentProgressBar, getCurrentSlide());
    }

    public final ViewPager2.PageTransformer pageTransformer = (page, position) -> {

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plotline_dialog_stories);

        storyContainer = findViewById(R.id.plotline_fl_story);
        storyPager = findViewById(R.id.view_pager_stories);
        storyPager.setPageTransformer(pageTransformer);
        // With swiping disabled, pages change only through the navigator methods.
        storyPager.setUserInputEnabled(false);
        thumbnailView = findViewById(R.id.story_thumbnail);
        titleView = findViewById(R.id.tv_story_title);
        closeButton = findViewById(R.id.iv_close_button);
        progressContainer = findViewById(R.id.progress_container);
        fadingOverlay = findViewById(R.id.fading_overlay);
        fadingOverlayBottom = findViewById(R.id.fading_overlay_bottom);

        try {
            reloadStory();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }

        if (getWindow() != null) {
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }

        Animation slideInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.plotline_story_slide_in_bottom);
        getWindow().getDecorView().startAnimation(slideInAnimation);

        closeButton.setOnClickListener(v -> {
            this.dismiss();
        });
    }

    /**
     * Styles the title through StepViewFactory.applyTextStyles with an empty Layout and loads the
     * close icon and the circle-cropped thumbnail with Glide on the application context, so the
     * loads are tied to the application's lifecycle, not the dialog's.
     */
    public void bindStoryHeader() {
        try {
            Story story = getCurrentStory();
            StepViewFactory.applyTextStyles(titleView.getContext(), new Layout(), storySettings.slideTitleStyle, titleView, story.storyTitle, true);
            String storyThumbnailUrl = story.thumbnailImg;

            Glide.with(closeButton.getContext().getApplicationContext())
                    .load(storySettings.closeButtonUrl)
                    .into(closeButton);

            Glide.with(thumbnailView.getContext().getApplicationContext())
                    .load(storyThumbnailUrl)
                    .transform(new CircleCrop())
                    .into(thumbnailView);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    @Override
    public void dismiss() {
        try {
            super.dismiss();
            if (progressAnimator != null && Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                progressAnimator.pause();
            }
            if (dismissListener != null) dismissListener.onDismiss();
            Plotline.setShouldDisablePlotline(false);

            stopProgressTimer();
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Depth-first search in pre-order that returns the first BUTTON's action: for a root with
     * children [text, row[button A], button B], A is found before B.
     */
    public Action findButtonAction(Layout root) {
        if (root.layoutType.equals("BUTTON")) {
            return root.onAction;
        }
        for (Layout child : root.layouts) {
            Action action = findButtonAction(child);
            if (action != null) return action;
        }
        return null;
    }

    @Override
    public void onActionClicked() {
        Action action = findButtonAction(getCurrentSlide().overlayLayout);
        if (action == null) {
            return;
        }
        handleEffect(action.action, action.effect, action.target, action.platform);
    }

    @Override
    public void onPlotlineAction(String stepId, String name, String effectType, String value, String platform) {
        handleEffect(name, effectType, value, platform);
    }

    @Override
    public void show() {
        // In pin mode with no story, the dialog is never shown, and Plotline and the listener are
        // handled as dismiss would.
        if (Plotline.getInstance().getShouldPinStoryDialogStory() && currentStory == null) {
            Plotline.setShouldDisablePlotline(false);
            if (dismissListener != null) {
                dismissListener.onDismiss();
            }
            return;
        }
        super.show();
        // Recorded after showing, so clearActivity can find this dialog.
        shownDialog = new WeakReference<>(this);
    }

    /** The dialog shown last, so that it can be closed when its activity is destroyed. */
    public static WeakReference<StoryDialog> shownDialog = new WeakReference<>(null);

    /**
     * Closes the dialog shown over the destroyed activity, so it holds the activity no longer; as
     * on any dismiss, Plotline is enabled again and the dismiss listener runs.
     */
    public static void clearActivity(Activity activity) {
        StoryDialog dialog = shownDialog.get();
        if (dialog != null && activity != null && Track.getActivityFromContext(dialog.getContext()) == activity) {
            // The reference is cleared before dismissing, so a later call for the same activity
            // finds nothing to close.
            shownDialog = new WeakReference<>(null);
            if (dialog.isShowing()) dialog.dismiss();
        }
    }
}
