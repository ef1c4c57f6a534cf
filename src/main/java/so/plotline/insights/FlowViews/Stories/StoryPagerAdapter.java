/*
 * Each bind empties the holder, fills the page by slide type, and hands the media loader a ready
 * callback; onBindViewHolder, bindVideo and the Glide listener call it. All holders share
 * startedPositions and the pager found on attach, and through them the callback allows one start
 * per position, only for the page on screen. Each holder keeps its own buffering and held flags,
 * so every onPause it sends is matched by one onResume. Recycling and rebinding both call release,
 * so a reused holder starts with no player and no child views.
 */
package so.plotline.insights.FlowViews.Stories;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import so.plotline.insights.FlowViews.StepViewFactory;
import so.plotline.insights.FlowViews.VideoPlayerView;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.LottieCache;
import so.plotline.insights.Models.Slide;
import so.plotline.insights.Models.Story;
import so.plotline.insights.Models.StoryWidgetConfig;

/**
 * The pages of one story: each slide full screen, an IMAGE through Glide, a LOTTIE through
 * LottieCache, a VIDEO through VideoPlayerView, with the slide's canvas elements over it. When
 * the current page's media is ready (or failed, so the story moves on) the navigator starts its
 * bar, once per slide; a revisited slide is restarted by the viewer itself. A tap on the left
 * third goes back, elsewhere forward; holding pauses until release, and a video that buffers
 * pauses the bar until it plays again.
 */
public class StoryPagerAdapter extends RecyclerView.Adapter<StoryPagerAdapter.SlideHolder> {
    /**
     * A press that lasts longer than this many milliseconds is a hold, which pauses; a shorter one
     * is a tap, which navigates.
     */
    public static final long HOLD_MS = 250;

    public final FragmentActivity activity;
    public final List<Slide> slides;
    public final StoryWidgetConfig storySettings;
    public final StoryNavigator navigator;
    public final Story story;
    /**
     * Positions whose bar has been started. Nothing in this class removes an entry, so binding a
     * slide again does not start its bar a second time.
     */
    public final Set<Integer> startedPositions = new HashSet<>();
    /**
     * Stays null until the adapter is attached to a RecyclerView whose parent is a ViewPager2;
     * while it is null, isCurrent counts every position as current.
     */
    public ViewPager2 pager;

    public StoryPagerAdapter(FragmentActivity activity, List<Slide> slides, StoryWidgetConfig storySettings, StoryNavigator navigator, Story story) {
        this.activity = activity;
        this.slides = slides;
        this.storySettings = storySettings;
        this.navigator = navigator;
        this.story = story;
    }

    /**
     * One full-screen page. video is set only for a VIDEO slide, and the two flags keep pause and
     * resume paired for a stall and for a hold.
     */
    public static class SlideHolder extends RecyclerView.ViewHolder {
        public final FrameLayout page;
        public VideoPlayerView video;
        public boolean buffering = false;
        public boolean held = false;
        public Runnable hold;

        public SlideHolder(FrameLayout page) {
            super(page);
            this.page = page;
        }

        /**
         * Frees the player before its view is dropped. Bind and recycle both call this, so no
         * player or view from an earlier slide stays in a reused holder.
         */
        public void release() {
            if (video != null) video.releasePlayer();
            video = null;
            buffering = false;
            page.removeAllViews();
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Taken from the parent so that isCurrent can compare a position with the page on screen.
        if (recyclerView.getParent() instanceof ViewPager2) pager = (ViewPager2) recyclerView.getParent();
    }

    @NonNull
    @Override
    public SlideHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        FrameLayout page = new FrameLayout(parent.getContext());
        page.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return new SlideHolder(page);
    }

    @Override
    public void onBindViewHolder(@NonNull SlideHolder holder, int position) {
        // Holders are reused across positions, so the previous slide's media must be cleared
        // before this one is added.
        holder.release();
        Slide slide = slides.get(position);
        holder.page.setBackgroundColor(parseColor(slide.slideBackgroundColor));
        // The conditions short-circuit, so add runs only when both checks before it pass. For
        // example, if slide 2 is preloaded while the pager shows 1, its load finishes,
        // isCurrent(2) is false, and position 2 is left unstarted. A load that finishes after the
        // holder was rebound elsewhere fails the first check and is dropped.
        Runnable ready = () -> {
            if (holder.getBindingAdapterPosition() == position && isCurrent(position) && startedPositions.add(position)) {
                navigator.startProgress();
            }
        };
        try {
            // Video is tested before Lottie, and any other type is shown as an image.
            if ("VIDEO".equals(slide.slideType)) {
                bindVideo(holder, slide, position, ready);
            } else if (slide.isLottie()) {
                LottieAnimationView lottie = new LottieAnimationView(activity);
                holder.page.addView(lottie, fill());
                LottieCache.loadAnimation(activity, lottie, slide.getMediaUrl(), ready);
            } else {
                ImageView image = new ImageView(activity);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.page.addView(image, fill());
                // Success and failure both run ready, so a broken image still lets the bar run.
                // Returning false leaves Glide to do its usual work on the target.
                Glide.with(activity).load(slide.getMediaUrl()).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        ready.run();
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        ready.run();
                        return false;
                    }
                }).into(image);
            }
            // The slide's canvas elements over its page, for which a blank view stands in the holder.
            if (!slide.canvasElements.isEmpty()) holder.page.addView(StepViewFactory.canvasHolder(activity, new View(activity), slide.canvasElements, null, null), fill());
        } catch (Exception e) {
            // If building the page throws, the error is logged and ready still runs, so the story
            // moves on instead of stalling.
            DebugHelper.logException(e);
            ready.run();
        }
        bindTouches(holder);
    }

    /**
     * The player is stored in the holder so that release and the hold gesture can reach it. Its
     * status listener turns stalls into paired pause and resume calls.
     */
    public void bindVideo(SlideHolder holder, Slide slide, int position, Runnable ready) {
        VideoPlayerView video = new VideoPlayerView(activity, null, true, false, null, null, storySettings);
        holder.video = video;
        holder.page.addView(video, fill());
        video.trackSlide(slide.slideId);
        video.videoStatusListener = new VideoPlayerView.VideoStatusListener() {
            @Override
            public void onBuffering() {
                // A stall pauses only a bar that has started and is on screen. The flag sends one
                // onPause per stall, even if buffering is reported more than once.
                if (startedPositions.contains(position) && isCurrent(position) && !holder.buffering) {
                    holder.buffering = true;
                    navigator.onPause();
                }
            }

            @Override
            public void onReady() {
                // The first readiness runs ready, which guards against repeats. Readiness after a
                // stall resumes the bar instead.
                if (holder.buffering) {
                    holder.buffering = false;
                    navigator.onResume();
                } else {
                    ready.run();
                }
            }

            @Override
            public void onError() {
                // As after a failed image, the bar runs (or runs on) and the story moves on.
                onReady();
            }
        };
        // The listener is set before the URI, so the first status the player reports reaches it.
        video.setVideoURI(Uri.parse(slide.getMediaUrl()));
    }

    @SuppressLint("ClickableViewAccessibility")
    public void bindTouches(SlideHolder holder) {
        // Every action returns true, so the page receives the whole gesture through UP or CANCEL.
        holder.page.setOnTouchListener((view, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // held is cleared, and a pause is scheduled for HOLD_MS later. If the finger
                    // lifts first, it is cancelled.
                    holder.held = false;
                    holder.hold = () -> {
                        holder.held = true;
                        if (holder.video != null) holder.video.pausePlayback();
                        navigator.onPause();
                    };
                    view.postDelayed(holder.hold, HOLD_MS);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Cancels a pause that has not run yet, so a quick tap never pauses.
                    view.removeCallbacks(holder.hold);
                    // After a hold, lifting the finger only resumes playback and the bar; it does
                    // not change slides.
                    if (holder.held) {
                        holder.held = false;
                        if (holder.video != null) holder.video.resumePlayback();
                        navigator.onResume();
                    } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        if (event.getX() < view.getWidth() / 3f) navigator.previousSlide();
                        else navigator.nextSlide();
                    }
                    return true;
                default:
                    return true;
            }
        });
    }

    @Override
    public void onViewRecycled(@NonNull SlideHolder holder) {
        holder.release();
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        // A null list gives zero pages.
        return slides == null ? 0 : slides.size();
    }

    public boolean isCurrent(int position) {
        return pager == null || pager.getCurrentItem() == position;
    }

    /**
     * Each call returns a new instance, so every child view gets its own params.
     */
    public static FrameLayout.LayoutParams fill() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public static int parseColor(String colour) {
        try {
            // A null, empty or unparseable colour gives black; for example, "#12" makes parseColor
            // throw, and the catch returns black.
            return colour == null || colour.isEmpty() ? Color.BLACK : Color.parseColor(colour);
        } catch (Exception e) {
            return Color.BLACK;
        }
    }
}
