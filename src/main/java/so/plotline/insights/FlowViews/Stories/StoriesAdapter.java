/*
 * Supplies the thumbnails of a horizontal story row and opens the story dialog, both from the row
 * and through static entry points. Construction reorders the list from a view-data task that
 * yields the last viewed slide index per story id, kept in storyPositions. Only if a dark variant
 * is configured, it then tracks the uiMode attribute. Binding reads both values to choose seen or
 * unseen borders and light or dark colors. A tap opens a StoryDialog with the shared list and
 * positions, and closing it sorts again. The static methods run an open task, then post dialog
 * creation to the main looper with a once-only dismiss listener.
 */
package so.plotline.insights.FlowViews.Stories;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textview.MaterialTextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import so.plotline.insights.Database.Attribute;
import so.plotline.insights.Database.StoryViewDataTask;
import so.plotline.insights.Database.UiModeListenerTask;
import so.plotline.insights.Database.WidgetData;
import so.plotline.insights.FlowViews.DimenUtils;
import so.plotline.insights.FlowViews.StepViewFactory;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.StringUtils;
import so.plotline.insights.Models.Layout;
import so.plotline.insights.Models.StoriesData;
import so.plotline.insights.Models.Story;
import so.plotline.insights.Models.StoryWidgetConfig;
import so.plotline.insights.Models.Styles;
import so.plotline.insights.Plotline;
import so.plotline.insights.R;
import so.plotline.insights.Tasks.AttributeTask;
import so.plotline.insights.Tasks.StoryOpenTask;
import so.plotline.insights.Tasks.TaskExecutor;
import so.plotline.insights.Track;

public class StoriesAdapter extends RecyclerView.Adapter<StoriesAdapter.StoryViewHolder> {

    /**
     * Cleared and refilled in place by sortStories rather than replaced, so the list object handed
     * to each StoryDialog stays the same reference.
     */
    public List<Story> stories;
    public StoryWidgetConfig settings;
    /**
     * Maps a story id to its last viewed slide index; a missing id is treated as -1, meaning
     * nothing viewed. Each sortStories result replaces the whole map, and the map is passed to
     * dialogs opened from the row.
     */
    public Map<String, Integer> storyPositions = new HashMap<>();

    /**
     * Held weakly so a closed dialog can be collected; it is read only to dismiss a dialog that is
     * still showing before a new tap opens another.
     */
    public WeakReference<StoryDialog> dialogRef;
    /**
     * Latest uiMode attribute value. Only a case-insensitive "dark" switches borders and title
     * colors to their dark variants; the empty start value and any other value select the normal
     * settings.
     */
    public String uiMode = "";

    /**
     * Sorting runs before listener registration. Each path that changes state ends with
     * notifyDataSetChanged, so the row may rebind more than once after construction.
     */
    public StoriesAdapter(StoriesData widgetContent) {
        stories = widgetContent.stories;
        settings = widgetContent.settings;
        sortStories();
        registerListeners();
    }

    /**
     * Reads the current uiMode once through an AttributeTask, then subscribes to later changes.
     * Both callbacks reach the adapter through a weak reference and stop if it is gone. A new
     * value is stored in uiMode, and a full rebind is posted to the main looper so that
     * RecyclerView is notified on the UI thread.
     */
    public final void registerListeners() {
        // Only listen for uiMode changes when a dark-mode variant is configured
        if(!hasDarkModeVariant()) {
            return;
        }

        WeakReference<StoriesAdapter> weakAdapter = new WeakReference<>(this);

        List<String> attributesList = Collections.singletonList("uiMode");

        // First, set the initial value
        TaskExecutor.execute(
                new AttributeTask(
                        attributesList,
                        null,
                        (data, eventData) -> {
                            try {
                                StoriesAdapter adapter = weakAdapter.get();
                                if(adapter == null) return;

                                for(Attribute attributeData: data) {
                                    if(!"uiMode".equals(attributeData.key)) continue;
                                    String newMode = attributeData.value;
                                    // A null, empty or unchanged value ends the loop without a
                                    // rebind, so receiving the same mode again costs nothing.
                                    if(newMode == null || newMode.isEmpty() || newMode.equals(adapter.uiMode))
                                        return;

                                    adapter.uiMode = newMode;

                                    // The adapter is fetched again inside the posted runnable
                                    // because it may have been collected before the post runs.
                                    new Handler(Looper.getMainLooper()).post(() -> {
                                        try {
                                            StoriesAdapter ad = weakAdapter.get();
                                            if(ad != null) {
                                                ad.notifyDataSetChanged();
                                            }
                                        } catch (Exception e) {
                                            DebugHelper.logException(e);
                                        }
                                    });
                                    return;
                                }
                            } catch (Exception e) {
                                DebugHelper.logException(e);
                            }
                        }
                )
        );

        // Then, register for updates
        UiModeListenerTask.register(
                new UiModeListenerTask(
                        attributesList,
                        this,
                        (data -> {
                            try {
                                StoriesAdapter adapter = weakAdapter.get();
                                if(adapter == null) return;

                                // An empty value passes this check and is stored; like any value
                                // other than "dark", it selects the normal colors.
                                String newMode = data.get("uiMode");
                                if(newMode == null || newMode.equals(adapter.uiMode))
                                    return;

                                adapter.uiMode = newMode;

                                new Handler(Looper.getMainLooper()).post(() -> {
                                    try {
                                        StoriesAdapter ad = weakAdapter.get();
                                        if(ad != null) {
                                            ad.notifyDataSetChanged();
                                        }
                                    } catch (Exception e) {
                                        DebugHelper.logException(e);
                                    }
                                });
                            } catch (Exception e) {
                                DebugHelper.logException(e);
                            }
                        }))
        );
    }

    /**
     * True when a dark border is configured or the title style has a non-empty dark font color.
     * When false, registerListeners sets up no tracking and uiMode stays empty.
     */
    public final boolean hasDarkModeVariant() {
        if(settings.hasDarkBorder()) {
            return true;
        }

        Styles styles = settings.storyTitleStyle;
        return styles != null && styles.fontColorDark != null && !styles.fontColorDark.isEmpty();
    }

    /**
     * Default ring: an oval with a 2 dp light-gray stroke. It is used when no border image or
     * color applies, when the image load fails, or when the color string cannot be parsed.
     */
    public final GradientDrawable createBorderDrawable() {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        float borderWidth = DimenUtils.dpToPx(2);
        int borderColor = Color.LTGRAY;
        shape.setStroke((int)borderWidth, borderColor);
        return shape;
    }

    // Border image takes precedence, then a configured border color, then the default border
    public final void loadThumbnail(StoryViewHolder holder, boolean isStoryUnseen) {
        String borderImageUrl = getBorderImageUrl(isStoryUnseen);
        String borderColor = getBorderColor(isStoryUnseen);
        // A recycled holder drops the border image or background of the story it showed before.
        Glide.with(holder.borderView.getContext()).clear(holder.borderView);
        holder.borderView.setBackground(null);
        // The image branch also requires the unseenBorderThroughImageUrl flag, and that flag is
        // checked for seen stories as well; if the image fails to load, Glide shows the default
        // ring instead.
        if (StoryWidgetConfig.isValidUrl(borderImageUrl) && settings.unseenBorderThroughImageUrl) {
            Glide.with(holder.borderView.getContext())
                    .load(borderImageUrl)
                    .error(createBorderDrawable())
                    .into(holder.borderView);
        } else if (borderColor != null && !borderColor.trim().isEmpty()) {
            // Reached when there is no usable image or the flag is off; a blank or whitespace-only
            // color falls through to the default ring.
            applyBorderColor(holder, borderColor);
        } else {
            holder.borderView.setBackground(createBorderDrawable());
        }
    }

    /**
     * Only unseen borders have a dark variant; seen stories always use seenBorderUrl. Example:
     * unseen with uiMode "DARK" and a dark URL set gives the dark URL; if the dark URL is empty,
     * it gives unseenBorderUrl.
     */
    public final String getBorderImageUrl(boolean isUnseen) {
        if (isUnseen) {
            if ("dark".equalsIgnoreCase(uiMode) &&
                    settings.unseenBorderUrlDark != null &&
                    !settings.unseenBorderUrlDark.isEmpty()) {
                return settings.unseenBorderUrlDark;
            }
            return settings.unseenBorderUrl;
        }
        return settings.seenBorderUrl;
    }

    /**
     * Follows the same selection as getBorderImageUrl: the dark unseen color is used only if it is
     * non-empty, and seen stories always get seenBorderColor.
     */
    public final String getBorderColor(boolean isUnseen) {
        if (isUnseen) {
            if ("dark".equalsIgnoreCase(uiMode) &&
                    settings.unseenBorderColorDark != null &&
                    !settings.unseenBorderColorDark.isEmpty()) {
                return settings.unseenBorderColorDark;
            }
            return settings.unseenBorderColor;
        }
        return settings.seenBorderColor;
    }

    /**
     * Unlike the default ring, this uses borderThickness dp for the stroke and resizes the border
     * view to borderSize dp. If Color.parseColor rejects the string, it falls back to the default
     * ring without resizing.
     */
    public final void applyBorderColor(StoryViewHolder holder, String borderColor) {
        try {
            int color = Color.parseColor(borderColor);
            int borderWidth = (int) DimenUtils.dpToPx(settings.borderThickness);
            int borderSize = (int) DimenUtils.dpToPx(settings.borderSize);
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setStroke(borderWidth, color);
            holder.borderView.setBackground(shape);
            ViewGroup.LayoutParams params = holder.borderView.getLayoutParams();
            params.width = borderSize;
            params.height = borderSize;
            holder.borderView.setLayoutParams(params);
        } catch (IllegalArgumentException e) {
            holder.borderView.setBackground(createBorderDrawable());
        }
    }

    /**
     * The dark color wins only when uiMode is "dark" and fontColorDark is non-empty. If the final
     * color is empty or cannot be parsed, the title keeps whatever color applyTextStyles gave it.
     */
    public final void setTitleColor(StoryViewHolder holder, Styles styles) {
        String fontColor = styles.fontColor;
        if("dark".equalsIgnoreCase(uiMode) &&
                styles.fontColorDark != null &&
                !styles.fontColorDark.isEmpty() &&
                StringUtils.isNotEmpty(styles.fontColorDark))
            fontColor = styles.fontColorDark;
        if (!StringUtils.isNotEmpty(fontColor)) {
            return;
        }
        try {
            holder.titleView.setTextColor(Color.parseColor(fontColor));
        } catch (Exception e) {
            // If color parsing fails, leave the default color
        }
    }

    /**
     * The open task resolves the stories, settings and indices for the requested ids; a null list
     * or null settings means nothing opens. The instance flag picks openStoryDialog, with its
     * dismiss handling, unless it is disabled, in which case showStoryDialogAsync is used.
     */
    public static void showStoriesForWidgets(Context context, String storyId, String slideId, List<WidgetData> widgetsData) {
        TaskExecutor.execute(new StoryOpenTask(storyId, slideId, widgetsData, (stories, settings, clickedStoryIndex, clickedSlideIndex) -> {
            if (stories == null || settings == null)
                return;

            boolean useNewMethod = !Plotline.getInstance().getShouldDisableStoryOpenV2();
            if (useNewMethod) {
                StoriesAdapter.openStoryDialog(context, stories, settings, clickedStoryIndex, clickedSlideIndex);
            } else {
                StoriesAdapter.showStoryDialogAsync(context, stories, settings, clickedStoryIndex, clickedSlideIndex);
            }
        }));
    }

    /**
     * Posts to the main looper and skips a finishing or destroyed activity, checking only on API
     * 17+ where isDestroyed exists. It then shows the dialog and calls goToSlide even for index 0.
     * Failures are only logged, and no callback reports them.
     */
    public static void showStoryDialogAsync(Context context, List<Story> stories, StoryWidgetConfig settings, int clickedStoryIndex, int clickedSlideIndex) {
        // This is done to ensure that this is run on the main thread
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {

            Activity activity = Track.getActivityFromContext(context);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && (activity == null || activity.isFinishing() || activity.isDestroyed()))
                return;
            try {
                StoryDialog storyDialog = new StoryDialog(context, stories, clickedStoryIndex, settings, new HashMap<>(), () -> {
                    // Do nothing.
                });
                storyDialog.show();
                storyDialog.goToSlide(clickedSlideIndex);
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        });
    }

    /**
     * Same path as openStoryDialogWithCallbacks, with no completion or dismiss callbacks.
     */
    public static void openStoryDialog(
            Context context,
            List<Story> stories,
            StoryWidgetConfig settings,
            int clickedStoryIndex,
            int clickedSlideIndex
    ) {
        openStoryDialogWithCallbacks(context, stories, settings, clickedStoryIndex, clickedSlideIndex, null, null);
    }

    /**
     * The dismiss listener is built before posting, so one once-only instance goes both to the
     * dialog and to the failure path in showDialogSafely.
     */
    public static void openStoryDialogWithCallbacks(
            Context context,
            List<Story> stories,
            StoryWidgetConfig settings,
            int clickedStoryIndex,
            int clickedSlideIndex,
            Runnable finallySubCallback,
            Runnable onDismiss
    ) {
        DismissListener dismissListener = createDismissListener(onDismiss);

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> createAndShowDialog(context, stories, settings, clickedStoryIndex, clickedSlideIndex, finallySubCallback, dismissListener));
    }

    /**
     * A dialog is built only for a FragmentActivity that is not finishing and, on API 17+, not
     * destroyed. Otherwise, or if construction throws, dialog stays null and showDialogSafely
     * treats the open as dismissed.
     */
    public static void createAndShowDialog(
            Context context,
            List<Story> stories,
            StoryWidgetConfig settings,
            int clickedStoryIndex,
            int clickedSlideIndex,
            Runnable finallySubCallback,
            DismissListener dismissListener
    ) {
        StoryDialog dialog = null;
        try {
            Activity activity = Track.getActivityFromContext(context);

            boolean canShow = (activity instanceof FragmentActivity) &&
                    !activity.isFinishing() &&
                    (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed());

            if (canShow) {
                dialog = new StoryDialog(context, stories, clickedStoryIndex, settings, new HashMap<>(), dismissListener);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }

        showDialogSafely(dialog, clickedSlideIndex, finallySubCallback, dismissListener);
    }

    /**
     * finallySubCallback runs on every path. If nothing was shown, because the dialog is null or
     * show threw, the dismiss listener fires at once so the caller's onDismiss still runs. If
     * goToSlide throws after a successful show, shown stays true and no early dismiss happens.
     * Slide 0 needs no jump.
     */
    public static void showDialogSafely(StoryDialog dialog, int clickedSlideIndex, Runnable finallySubCallback, DismissListener dismissListener) {
        boolean shown = false;
        try {
            if (dialog != null) {
                dialog.show();
                shown = true;
                if (clickedSlideIndex > 0) {
                    dialog.goToSlide(clickedSlideIndex);
                }
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        } finally {
            if (!shown) {
                if (dialog != null) {
                    // Re-enable Plotline when a created dialog failed to show
                    Plotline.setShouldDisablePlotline(Boolean.FALSE);
                }
                dismissListener.onDismiss();
            }
            if (finallySubCallback != null) {
                finallySubCallback.run();
            }
        }
    }

    /**
     * The AtomicBoolean lets onDismiss run at most once, whether it is triggered by the dialog
     * closing or by the failure path, even across threads. A null onDismiss makes the listener a
     * no-op.
     */
    public static DismissListener createDismissListener(Runnable onDismiss) {
        AtomicBoolean dismissHandled = new AtomicBoolean(false);
        return () -> {
            if (onDismiss != null && dismissHandled.compareAndSet(false, true)) {
                onDismiss.run();
            }
        };
    }

    public interface DismissListener {
        void onDismiss();
    }

    /**
     * If no widget data exists yet, the open is deferred: a listener is registered and runs the
     * same path when data arrives, and the context is held by that callback until then.
     */
    public static void showStories(Context context, String storyId, String slideId) {
        // Widget data already available
        if(!Plotline.getInstance().getWidgetsData().isEmpty()) {
            List<WidgetData> widgetData = Plotline.getInstance().getWidgetsData();
            showStoriesForWidgets(context, storyId, slideId, widgetData);
        } else {
            // No widget data yet, wait for it
            Plotline.getInstance().setWidgetsDataListener(widgetData -> {
                showStoriesForWidgets(context, storyId, slideId, widgetData);
            });

        }
    }

    /**
     * Rect thumbnails size the background image and the card radius from the backgroundImage
     * settings, and the title matches the image width. Circle thumbnails only widen the title to
     * borderSize + 4 dp, for example 70 to 74 dp, slightly wider than the ring.
     */
    @Override
    public StoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        StoryViewHolder holder;
        if(settings.thumbnailType.equals("THUMBNAIL_TYPE_RECT")) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.plotline_story_thumbnail_item_rect, parent, false);
            holder = new StoryViewHolder(itemView, settings);
            holder.backgroundImageView.getLayoutParams().height = (int)DimenUtils.dpToPx(settings.backgroundImageHeight);
            holder.backgroundImageView.getLayoutParams().width = (int)DimenUtils.dpToPx(settings.backgroundImageWidth);
            holder.titleView.getLayoutParams().width = (int)DimenUtils.dpToPx(settings.backgroundImageWidth);
            holder.cardView.setRadius((int)DimenUtils.dpToPx(settings.backgroundImageBorderRadius));
        } else {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.plotline_story_thumbnail_item, parent, false);
            holder = new StoryViewHolder(itemView, settings);
            holder.titleView.getLayoutParams().width = (int)DimenUtils.dpToPx(settings.borderSize + 4f);
        }

        int interSpacing = (int) DimenUtils.dpToPx(settings.interStorySpacing);
        // Puts half the spacing on each side, so neighbours end up interSpacing apart; for
        // example, 12 dp gives 6 + 6. An odd pixel count loses one pixel to integer division.
        holder.itemView.setPadding(interSpacing/2, 0, interSpacing/2, 0);

        holder.thumbnailView.getLayoutParams().width = (int)DimenUtils.dpToPx(settings.thumbnailSize);
        holder.thumbnailView.getLayoutParams().height = (int)DimenUtils.dpToPx(settings.thumbnailSize);
        holder.borderView.getLayoutParams().width = (int)DimenUtils.dpToPx(settings.borderSize);
        holder.borderView.getLayoutParams().height = (int)DimenUtils.dpToPx(settings.borderSize);
        return holder;
    }

    @Override
    public void onBindViewHolder(StoryViewHolder holder, int position) {
        Story story = stories.get(position);
        int storyPosition = -1;
        if (storyPositions.containsKey(story.storyId)){
            storyPosition = storyPositions.get(story.storyId);
        }
        // A story counts as unseen while a slide after the stored index remains. With 5 slides,
        // index 2 gives 4 > 2, so unseen; index 4 gives seen. No entry gives -1, so any story with
        // slides is unseen, and a story with no slides is seen.
        if(story.slides.size() - 1 > storyPosition){
            loadThumbnail(holder, true);
        } else {
            loadThumbnail(holder, false);
        }

        Glide
            .with(holder.thumbnailView.getContext())
            .load(story.thumbnailImg)
            .transform(new CircleCrop())
            .into(holder.thumbnailView);

        // A Layout with alignX set to CENTER is built only so applyTextStyles centres the title.
        Layout layout = new Layout();
        layout.alignX = "CENTER";
        StepViewFactory.applyTextStyles(
                holder.titleView.getContext(),
                layout,
                settings.storyTitleStyle,
                holder.titleView,
                story.storyTitle,
                true,
                false
        );

        // This must follow applyTextStyles so the uiMode-dependent color overrides the color the
        // style applied.
        setTitleColor(holder, settings.storyTitleStyle);

        boolean isRectType = settings.thumbnailType.equals("THUMBNAIL_TYPE_RECT");

        if(isRectType) {
            Glide.with(holder.backgroundImageView.getContext())
                    .load(story.backgroundImg)
                    .transform(new CenterCrop())
                    .into(holder.backgroundImageView);
        }

        // Visibility is set in both branches because holders are recycled and may still show a
        // previous story's icon.
        if (story.isFavourite) {
            holder.favouriteIconView.setVisibility(View.VISIBLE);
            Glide.with(holder.favouriteIconView.getContext())
                    .load(settings.favouriteIconUrl)
                    .into(holder.favouriteIconView);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)DimenUtils.dpToPx(settings.favouriteIconSize), (int)DimenUtils.dpToPx(settings.favouriteIconSize));
            params.gravity = Gravity.BOTTOM | Gravity.END;

            // Set margins
            if (isRectType) {
                // These margins are raw pixels, not converted from dp, and apply only to rect
                // thumbnails; circle items keep the icon flush in the bottom-end corner.
                params.bottomMargin = 16;
                params.rightMargin = 12;
            }
            
            // Apply the layout parameters to the ImageView
            holder.favouriteIconView.setLayoutParams(params);
        } else {
            holder.favouriteIconView.setVisibility(View.GONE);
        }

        // The click uses the position from this bind. Any dialog still showing from an earlier tap
        // is dismissed first, so only one is tracked. Closing the new dialog calls sortStories,
        // which moves newly viewed stories behind unviewed ones.
        holder.itemView.setOnClickListener(view -> {
            Activity activity = Track.getActivityFromContext(view.getContext());
            if(activity instanceof FragmentActivity) {
                if(activity.isFinishing() || activity.isDestroyed()) { return; }
                try {

                    StoryDialog dialog = (dialogRef != null) ? dialogRef.get() : null;
                    if(dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    dialog = new StoryDialog(activity, stories, position, settings, storyPositions, () -> {
                        sortStories();
                    });

                    dialogRef = new WeakReference<>(dialog);
                    dialog.show();

                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            } else {
                DebugHelper.log("Story Dialog is not shown since the parent is not a FragmentActivity; Refer to docs.");
            }
        });
    }

    @Override
    public int getItemCount() {
        return stories.size();
    }

    /**
     * Gets positions from a StoryViewDataTask, then regroups the stories as favourites, unviewed,
     * then viewed, keeping each group's relative order. A favourite stays in front whatever its
     * progress. Example: [A viewed, B favourite, C unviewed] becomes [B, C, A].
     */
    public void sortStories() {
        TaskExecutor.execute(new StoryViewDataTask(stories, (storyPositions) -> {
            this.storyPositions = storyPositions;
            List<Story> favouriteStories = new ArrayList<>();
            List<Story> viewedStories = new ArrayList<>();
            List<Story> unviewedStories = new ArrayList<>();
            for(Story story : this.stories){
                int slideIndex = -1;
                if (storyPositions.containsKey(story.storyId)){
                    slideIndex = storyPositions.get(story.storyId);
                }
                if(story.isFavourite){
                    favouriteStories.add(story);
                }
                else if(story.slides.size() - 1 > slideIndex){
                    unviewedStories.add(story);
                }
                else {
                    viewedStories.add(story);
                }
            }
            this.stories.clear();
            this.stories.addAll(favouriteStories);
            this.stories.addAll(unviewedStories);
            this.stories.addAll(viewedStories);
            notifyDataSetChanged();
        }));
    }

    /**
     * The background image and card are looked up only for rect thumbnails and stay null for
     * circle ones; binding and creation touch them only when the type is rect.
     */
    public static class StoryViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnailView;
        public ImageView borderView;
        public MaterialTextView titleView;
        public ShapeableImageView backgroundImageView;
        public CardView cardView;
        public ImageView favouriteIconView;

        public StoryViewHolder(View itemView, StoryWidgetConfig settings) {
            super(itemView);
            thumbnailView = itemView.findViewById(R.id.story_thumbnail);
            borderView = itemView.findViewById(R.id.story_border);
            titleView = itemView.findViewById(R.id.story_title);
            favouriteIconView = itemView.findViewById(R.id.favourite_icon);
            if(settings.thumbnailType.equals("THUMBNAIL_TYPE_RECT")) {
                backgroundImageView = itemView.findViewById(R.id.background_image);
                cardView = itemView.findViewById(R.id.cardView);
            }
        }
    }
}
