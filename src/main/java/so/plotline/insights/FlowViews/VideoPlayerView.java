/*
 * Plays a video from a URI on a TextureView through an ExoPlayer. It uses an HLS source read
 * through a shared on-disk cache for http and https URIs, and a progressive source for any other
 * URI. The constructor builds the player with buffer limits from the video or story settings;
 * setVideoURI prepares the media, and the surface callback attaches the texture and starts
 * playback. In widget mode with pause-when-hidden set, the attach, focus, visibility, pre-draw and
 * frame callbacks all call updatePlayState, which pauses the video when it is hidden, covered or
 * mostly off screen and resumes it when shown again, unless the user paused it. A handler loop
 * reports watched progress in ten-percent steps, and a first-frame listener can send a load-time
 * analytics event; static fields hold the cache and a count of open players, and the cache is
 * released only when that count is zero.
 */
package so.plotline.insights.FlowViews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.annotation.Nullable;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.database.DatabaseProvider;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DefaultDataSourceFactory;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import so.plotline.insights.FlowViews.Stories.VideoProgressCallback;
import so.plotline.insights.Helpers.AnalyticsCode;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.StoryWidgetConfig;
import so.plotline.insights.Models.VideoPlayerConfig;
import so.plotline.insights.Plotline;

/**
 * The view is also its own SurfaceTextureListener, so the texture callbacks below attach the
 * player's output and tear it down.
 */
@SuppressLint("UnsafeOptInUsageError")
public class VideoPlayerView extends TextureView implements TextureView.SurfaceTextureListener {
    /**
     * Called from the player listener: onBuffering and onReady on state changes, onError on any
     * playback error, each skipped while no listener is set.
     */
    public interface VideoStatusListener {
        void onBuffering();
        void onReady();
        void onError();
    }

    public ExoPlayer player;
    public VideoStatusListener videoStatusListener;

    /**
     * Read from the player in milliseconds each time it reaches STATE_READY, and used as the
     * divisor for progress percentages.
     */
    public long videoDuration;
    public int progressIntervalMs;
    /**
     * Buckets already reported; this class never clears the set, so each bucket is reported at
     * most once per view, even when the video repeats.
     */
    public final int percentStep = 10;
    public HashSet<Integer> reportedPercents = new HashSet<>();

    /**
     * -1 means unknown; onMeasure uses the aspect ratio only once both are positive.
     */
    public int videoWidth = -1;
    public int videoHeight = -1;

    /**
     * Process-wide, built lazily by obtainCache and shared by the HTTP sources of all instances.
     */
    public static DatabaseProvider databaseProvider;
    public static SimpleCache cache;
    public static LeastRecentlyUsedCacheEvictor cacheEvictor;
    /** Players built and not yet released, across all instances; the cache is released only at 0. */
    public static int openPlayers;

    public Handler progressHandler;
    public Runnable progressRunnable;
    /**
     * Only isPictureInPictureModeEnabled has an initializer; isFullScreen holds what the
     * constructor passes and onMeasure unboxes it, so it must be non-null.
     */
    public Boolean isFullScreen, isPictureInPictureModeEnabled = false;
    public VideoProgressCallback progressCallback;
    public int screenHeight, screenWidth;

    public Uri videoUri;
    public Surface surface;

    /**
     * Static, so values applied by configurePlayer from one instance's settings stay in effect for
     * later instances that have no settings of their own.
     */
    public static int minBufferMs = 2000, maxBufferMs = 60000, bufferForPlaybackMs = 500, bufferForPlaybackAfterRebufferMs = 1000;

    public Player.Listener playerListener;
    public final VideoPlayerConfig videoSettings;
    public final StoryWidgetConfig storySettings;

    /**
     * Registered with the activity callback in onSurfaceTextureAvailable and unregistered in
     * releasePlayer.
     */
    public WeakReference<Runnable> unmuteCallback;
    public WeakReference<Runnable> muteCallback;
    public Runnable unmuteRunnable, muteRunnable;

    public int eventCount = 0;
    public boolean muted = false;
    /**
     * Set by trackStep or trackSlide; while it is null, reportFirstFrameLoaded does nothing.
     */
    public Long loadStartTime = null;
    public String stepId = null;
    public String slideId = null;
    public boolean analyticsReported = false;
    public Player.Listener frameListener = null;
    /**
     * The two pause flags are kept apart so that a visibility-driven resume never overrides a user
     * pause: play resumes only when pausedByVisibility clears while pausedByUser is false.
     */
    public boolean pausedByVisibility = false;
    public boolean pausedByUser = false;

    public boolean isWidget = false;
    /**
     * Wall-clock time of the last unthrottled updatePlayState check.
     */
    public long lastCheckTime = 0;

    /**
     * releaseRunnable is posted on detach and removed on re-attach.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Runnable releaseRunnable = this::releasePlayer;

    /**
     * Builds the cache on the first call, or after onSurfaceTextureDestroyed has set it to null,
     * in an exoplayer folder under the app cache directory with least-recently-used eviction at
     * 100 * 1024 * 1024 bytes. On failure it logs the exception and returns null, and the next
     * call tries again.
     */
    public static SimpleCache obtainCache(Context context) {
        if (cache == null) {
            try {
                File cacheDirectory = new File(context.getCacheDir(),"exoplayer");
                cacheEvictor = new LeastRecentlyUsedCacheEvictor(100 * 1024 * 1024);
                databaseProvider = new StandaloneDatabaseProvider(context);
                cache = new SimpleCache(cacheDirectory,cacheEvictor,databaseProvider);
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }
        return cache;
    }

    /**
     * Screen size is read once here, and the player is built at once, so every view holds a
     * counted player before it has a URI or a surface.
     */
    public VideoPlayerView(final Context context, AttributeSet attributes, Boolean isFullScreen, Boolean isPictureInPictureModeEnabled, VideoProgressCallback progressCallback, VideoPlayerConfig videoSettings, StoryWidgetConfig storySettings) {
        super(context, attributes);
        this.isFullScreen = isFullScreen;
        screenHeight = DimenUtils.getScreenHeight();
        screenWidth = DimenUtils.getScreenWidth();
        setPadding(0, 0, 0, 0);
        setSurfaceTextureListener(this);
        this.isPictureInPictureModeEnabled = isPictureInPictureModeEnabled;
        this.progressCallback = progressCallback;
        this.videoSettings = videoSettings;
        this.storySettings = storySettings;

        configurePlayer();
    }

    /**
     * When both settings objects are present, storySettings is applied second and its values win.
     * This class calls it only from the constructor and from onAttachedToWindow when player is
     * null.
     */
    public final void configurePlayer() {
        if (videoSettings != null) {
            minBufferMs = videoSettings.minBufferMs;
            maxBufferMs = videoSettings.maxBufferMs;
            bufferForPlaybackMs = videoSettings.bufferForPlaybackMs;
            bufferForPlaybackAfterRebufferMs = videoSettings.bufferForPlaybackAfterRebufferMs;
        }
        if (storySettings != null) {
            minBufferMs = storySettings.minBufferMs;
            maxBufferMs = storySettings.maxBufferMs;
            bufferForPlaybackMs = storySettings.bufferForPlaybackMs;
            bufferForPlaybackAfterRebufferMs = storySettings.bufferForPlaybackAfterRebufferMs;
        }

        // Prioritizing time makes the buffer-duration limits win over the byte-size target when
        // the two conflict.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs)
                .setPrioritizeTimeOverSizeThresholds(true)
                .build();

        player = new ExoPlayer.Builder(getContext()).setLoadControl(loadControl).build();
        // Paired with the decrement in releasePlayer; the count decides when the shared cache may
        // be released.
        openPlayers++;
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                switch (state) {
                    case Player.STATE_BUFFERING:
                        DebugHelper.log("[HLS] ExoPlayer Buffering");
                        if (videoStatusListener != null) {
                            videoStatusListener.onBuffering();
                        }
                        break;
                    case Player.STATE_READY:
                        DebugHelper.log("[HLS] ExoPlayer Ready");
                        // Reaching READY starts playback unless it is already playing;
                        // resumePlayback still respects the visibility pause and the surface
                        // check.
                        if (!isPlayerPlaying()) {
                            resumePlayback();
                        }
                        videoDuration = player.getDuration();
                        // poll progress twenty times over the video's length
                        progressIntervalMs = (int) (videoDuration / 20);
                        // Compares whole seconds with the configured minimum: 45999 ms gives 45,
                        // so the timer starts only if the minimum is below 45.
                        if (videoDuration/1000 > Plotline.getInstance().getMinVideoAnalyticsDuration()) {
                            startProgressTimer();
                        }
                        if (videoStatusListener != null) {
                            videoStatusListener.onReady();
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                if (isPlaying) {
                    // On resume the timer always restarts for views outside auto-play mode, but
                    // for auto-play widgets only when the video is longer than the analytics
                    // minimum.
                    if (!canAutoPlay() || videoDuration/1000 > Plotline.getInstance().getMinVideoAnalyticsDuration()) {
                        startProgressTimer();
                    }
                } else {
                    // A pause or the end of playback stops polling; the loop also stops re-posting
                    // itself once the player is not playing.
                    stopProgressTimer();
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                DebugHelper.log("[HLS] ExoPlayer Error: " + error.getMessage());
                if (videoStatusListener != null) {
                    videoStatusListener.onError();
                }
            }
        });
    }

    /**
     * True only for widget views whose video settings ask to pause when hidden; this one test
     * gates visibility tracking, the delayed release on detach and keeping the player through
     * surface loss.
     */
    public final boolean canAutoPlay() {
        return isWidget && videoSettings != null && Boolean.TRUE.equals(videoSettings.shouldPauseWhenHidden);
    }

    /**
     * Added only while attached in auto-play mode; returning true lets every draw go ahead, and
     * the throttle in updatePlayState limits how often the check actually runs.
     */
    public final ViewTreeObserver.OnPreDrawListener preDrawListener = () -> {
        updatePlayState(false);
        return true;
    };

    /**
     * force skips the throttle for one-off events such as focus or visibility changes and a user
     * resume. A view counts as visible when it is shown, its window has focus, no later sibling
     * covers its centre, Plotline.isPlotlineVisible() is false, and more than visibilityThreshold
     * of its area is on screen; with a threshold of 0.5, a 1000x500 view showing 1000x240 gives
     * 0.48 and is paused.
     */
    public final void updatePlayState(boolean force) {
        try {
            long currentTime = System.currentTimeMillis();
            if (!force && currentTime - lastCheckTime < 250) return; // throttle to ~4 checks per second
            lastCheckTime = currentTime;

            if (player == null) return;
            boolean isObscured = !hasWindowFocus() || isObscured() || Plotline.isPlotlineVisible();
            // Needs videoSettings to be non-null, which every caller gated by canAutoPlay ensures.
            boolean isVisible = isShown() && !isObscured && getVisibleRatio() > videoSettings.visibilityThreshold;

            if (!isVisible) {
                if (!pausedByVisibility) DebugHelper.log("VIDEO_PLAYER: paused, hidden");
                pausedByVisibility = true;
                // pause is called again on every hidden check; only the first one logs.
                player.pause();
            } else {
                // Resumes only on the change from hidden to visible, so a visible view paused for
                // some other reason is not restarted here.
                if (pausedByVisibility) {
                    pausedByVisibility = false;
                    if (!pausedByUser) {
                        player.play();
                        DebugHelper.log("VIDEO_PLAYER: resumed, visible");
                    }
                }
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Tests only the centre of the visible part of the view. Walking from the parent to the root,
     * a sibling that comes later at any level covers the view if it is visible, not fully
     * transparent and its on-screen rect contains that point. Because the walk starts at the
     * parent, the view's own siblings are not checked.
     */
    public final boolean isObscured() {
        // Step 1: get global visible rect of this View
        Rect visibleRect = new Rect();
        // A view with nothing on screen is reported as not covered; getVisibleRatio then returns
        // 0, which makes it count as hidden.
        if (!getGlobalVisibleRect(visibleRect)) return false;

        int viewCenterX = visibleRect.centerX();
        int viewCenterY = visibleRect.centerY();

        // Step 2: Start from the direct parent
        View currentView = (getParent() instanceof View) ? (View) getParent() : this;

        Rect frame = new Rect();

        // Step 3: Traverse up the hierarchy
        while (true) {
            if (!(currentView.getParent() instanceof ViewGroup)) break;
            ViewGroup parent = (ViewGroup) currentView.getParent();

            int index = parent.indexOfChild(currentView);

            // Check views ABOVE this child in ViewGroup hierarchy (with higher z-order)
            for (int i = index + 1; i < parent.getChildCount(); i++) {
                View sibling = parent.getChildAt(i);

                if (sibling.getVisibility() != View.VISIBLE) continue;
                if (sibling.getAlpha() <= 0f) continue;
                // A ViewGroup marked willNotDraw is skipped as a whole, so its children are not
                // checked either.
                if (sibling instanceof ViewGroup && sibling.willNotDraw()) continue; // containers that draw nothing
                if (!sibling.getGlobalVisibleRect(frame)) continue;

                if (frame.contains(viewCenterX, viewCenterY)) {
                    return true; // View is obscured
                }
            }

            currentView = parent;
        }

        return false; // Our center is not covered
    }

    /**
     * Area of the visible rect over the laid-out area, from 0 to 1; a zero size or a fully clipped
     * view gives 0, and a 400x300 view with 400x150 on screen gives 0.5.
     */
    public final float getVisibleRatio() {
        int totalArea = getWidth() * getHeight();
        if (totalArea <= 0) return 0f;

        Rect visibleRect = new Rect();
        if (!getGlobalVisibleRect(visibleRect)) return 0f;

        int visibleArea = visibleRect.width() * visibleRect.height();
        return (float) visibleArea / totalArea;
    }

    public ExoPlayer getExoPlayer() {
        return player;
    }

    /**
     * TextureView rejects background drawables on newer Android versions, so these overrides
     * ignore any background set through the view APIs.
     */
    @Override
    public void setBackground(@Nullable Drawable background) {}
    public void setBackgroundResource(int resId) {}
    public void setBackgroundDrawable(@Nullable Drawable background) {}

    /**
     * Maps 0..100 onto the player's 0..1 volume scale.
     */
    private void setVolume(int to) {
        if (player != null) {
            player.setVolume(to / 100.0f);
        }
    }

    /**
     * Either dimension triggers a new layout; onMeasure applies the ratio once both are set.
     */
    public void setWidthVideo(int widthVideo) {
        this.videoWidth = widthVideo;
        requestLayout();
    }

    public void setHeightVideo(int heightVideo) {
        this.videoHeight = heightVideo;
        requestLayout();
    }

    public void setVideoStatusListener(VideoStatusListener videoStatusListener) {
        this.videoStatusListener = videoStatusListener;
    }

    public boolean isPlayerPlaying() {
        return player != null && player.isPlaying();
    }

    /**
     * Clears the user pause first. If visibility caused the pause, a forced updatePlayState
     * decides and plays only if the view is visible now; otherwise playback starts only once a
     * surface texture exists, and onSurfaceTextureAvailable calls this again.
     */
    public void resumePlayback() {
        pausedByUser = false;
        if (pausedByVisibility) {
            updatePlayState(true);
        } else {
            if (player != null && !player.isPlaying() && getSurfaceTexture() != null) {
                player.play();
            }
        }
    }

    public void setIsWidget(boolean isWidget) {
        this.isWidget = isWidget;
    }

    /**
     * Acts only for auto-play widgets. It cancels a pending delayed release; if the player was
     * already released while detached, it rebuilds the player and restores the listener, media,
     * mute state and repeat mode from the saved fields.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (!canAutoPlay()) return;

        try {
            mainHandler.removeCallbacks(releaseRunnable);

            if (player == null && videoUri != null) {
                configurePlayer();
                if (playerListener != null) {
                    player.addListener(playerListener);
                }
                setVideoURI(videoUri);
                if (muted || Boolean.TRUE.equals(videoSettings.muteUrl)) {
                    mute();
                } else {
                    unmute();
                }
                if (Boolean.TRUE.equals(videoSettings.repeat)) {
                    player.setRepeatMode(Player.REPEAT_MODE_ALL);
                }
            }
            getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        if (canAutoPlay()) {
            getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
            // The release waits 500 ms (50 * 10), so a detach quickly followed by a re-attach
            // cancels it and keeps the player.
            mainHandler.postDelayed(releaseRunnable, 50 * 10);
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Forced so that the focus change takes effect even inside the 250 ms throttle window.
        if (canAutoPlay()) updatePlayState(true);
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Forced for the same reason, so a visibility change is never skipped by the throttle.
        if (canAutoPlay()) updatePlayState(true);
    }

    /**
     * Marks a user pause so later visibility changes will not resume playback; only resumePlayback
     * clears it.
     */
    public void pausePlayback() {
        pausedByUser = true;
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    public void mute() {
        muted = true;
        setVolume(0);
    }

    public void unmute() {
        muted = false;
        setVolume(100);
    }

    /**
     * Replaces the earlier external listener rather than adding a second one; the field is kept so
     * onAttachedToWindow can add it to a rebuilt player.
     */
    public void setOnPlayerListener(Player.Listener playerListener) {
        if (this.playerListener != null && player != null) {
            player.removeListener(this.playerListener);
        }
        this.playerListener = playerListener;
        if (player != null) {
            player.addListener(playerListener);
        }
    }

    /**
     * The URI is stored even when there is no player, so a rebuilt player can load it later. Only
     * http and https URIs go through the shared cache, and they are built as HLS sources; a URI
     * with any other scheme, or none, uses an uncached progressive source.
     */
    @SuppressLint("UnsafeOptInUsageError")
    public void setVideoURI(Uri uri) {
        this.videoUri = uri;

        if (player != null) {
            MediaItem mediaItem = MediaItem.fromUri(uri);

            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getContext(), "exoplayer-app");
            MediaSource mediaSource;
            if (uri.getScheme() != null && (uri.getScheme().equals("http") || uri.getScheme().equals("https"))) {
                DefaultHttpDataSource.Factory httpfactory = new DefaultHttpDataSource.Factory().setUserAgent("exoplayer-app");
                // FLAG_IGNORE_CACHE_ON_ERROR makes a cache error bypass the cache and read from
                // the network instead of failing the load.
                CacheDataSource.Factory cacheDataSourceFactory = new CacheDataSource.Factory().setCache(VideoPlayerView.obtainCache(getContext())).setUpstreamDataSourceFactory(httpfactory).setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
                // Chunkless preparation lets the source finish preparing from the playlist alone
                // when the playlist declares enough format information.
                mediaSource = new HlsMediaSource.Factory(cacheDataSourceFactory).setAllowChunklessPreparation(true).createMediaSource(mediaItem);
            } else {
                mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
            }

            player.setMediaSource(mediaSource);
            player.prepare();
        }
    }

    /**
     * Each call wraps the new texture in a Surface, hands it to the player and resumes playback,
     * then creates fresh mute and unmute runnables and registers them with the activity callback's
     * pause and resume listeners.
     */
    @Override // when the surface texture is available
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int w, int h) {
        try {
            surface = new Surface(surfaceTexture);
            if (player != null) {
                player.setVideoSurface(surface);
                resumePlayback();
            }
            // unmuteRunnable and muteRunnable hold the runnables strongly. Unmute keeps a view muted
            // if it was muted, and mute leaves the muted flag unchanged.
            unmuteCallback = new WeakReference<>(unmuteRunnable = () -> {
                if (!muted && player != null) {
                    player.setVolume(1.0f);
                }
            });
            muteCallback = new WeakReference<>(muteRunnable = () -> {
                if (player != null) {
                    player.setVolume(0);
                }
            });
            if (Plotline.getInstance() != null && Plotline.getInstance().getActivityCallback() != null) {
                Plotline.getInstance().getActivityCallback().addResumeListener(unmuteCallback);
                Plotline.getInstance().getActivityCallback().addPauseListener(muteCallback);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    @Override // Surface Texture Size change
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int w, int h) {}

    @Override // Surface Texture Destroyed
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // Auto-play widgets keep their player across surface loss and only detach and release the
        // surface.
        // Returning true lets the TextureView release the SurfaceTexture.
        if (canAutoPlay()) {
            try {
                if (player != null) {
                    player.clearVideoSurface();
                }
                if (surface != null) surface.release();
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
            // The progress loop stops here; onIsPlayingChanged starts it again once playback
            // resumes.
            stopProgressTimer();
            return true;
        }
        // Every other view releases its player and surface, and the process-wide cache once no
        // other instance has a player that may read it; obtainCache builds a new one on its next
        // call.
        releasePlayer();
        try {
            if (surface != null) surface.release();
            if (cache != null && openPlayers == 0) {
                cache.release();
                cache = null;
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        return true;
    }

    @Override // Surface Texture update
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        // Runs once per rendered frame; the 250 ms throttle keeps the visibility check far less
        // frequent.
        if (canAutoPlay()) {
            updatePlayState(false);
        }
    }

    /**
     * The null check means openPlayers drops only once per built player, even when both the
     * delayed release and surface destruction call this. The activity listeners are unregistered
     * and the progress timer stopped on every call.
     */
    public final void releasePlayer() {
        if (frameListener != null && player != null) {
            player.removeListener(frameListener);
            frameListener = null;
        }
        if (player != null) {
            player.release();
            player = null;
            openPlayers--;
        }
        try {
            if (unmuteCallback != null && muteCallback != null && Plotline.getInstance() != null && Plotline.getInstance().getActivityCallback() != null) {
                Plotline.getInstance().getActivityCallback().removeResumeListener(unmuteCallback);
                Plotline.getInstance().getActivityCallback().removePauseListener(muteCallback);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
        stopProgressTimer();
    }

    /**
     * In full-screen mode, screenHeight is recomputed from the video ratio and used only when the
     * parent offers exactly the screen width: a width of 1080 with a 1920x1080 video gives 1080 *
     * 1080 / 1920 = 607. Otherwise, once the dimensions are known, the view fills the parent width
     * at the video ratio, with integer division rounding down.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (isFullScreen && videoWidth > 0) {
            screenHeight = screenWidth * this.videoHeight / videoWidth;
        }

        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);

        if (isFullScreen && parentWidth == this.screenWidth) {
            setMeasuredDimension(this.screenWidth, this.screenHeight);
        } else if (videoWidth > 0 && videoHeight > 0 && parentWidth > 0) {
            int newWidth = parentWidth;
            int newHeight = parentWidth * videoHeight / videoWidth;

            super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }

    /**
     * Handler() binds to the calling thread's looper. The first check is posted at once, and each
     * run re-posts itself after progressIntervalMs only while the player is playing, so the loop
     * stops by itself on pause.
     */
    public final void startProgressTimer() {
        progressHandler = new Handler();
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (player != null && player.isPlaying()) {
                        long currentPosition = player.getCurrentPosition();
                        // Position 33000 of a 60000 ms video gives 55, which falls in the (50, 60]
                        // bucket, so 60 is reported; a position of 0 matches no bucket.
                        int percentage = (int)(currentPosition * 100 / videoDuration);

                        for (int p = percentStep; p <= 100; p += percentStep) {
                            if (percentage <= p && percentage > p - percentStep && !reportedPercents.contains(p)) {
                                reportProgress(p);
                                reportedPercents.add(p);
                            }
                        }

                        progressHandler.postDelayed(this, progressIntervalMs);
                    }
                } catch (Exception e) {
                    DebugHelper.logException(e);
                }
            }
        };
        progressHandler.post(progressRunnable);
    }

    public final void stopProgressTimer() {
        if (progressHandler != null && progressRunnable != null) {
            progressHandler.removeCallbacks(progressRunnable);
        }
    }

    /**
     * Starts timing the first frame for a step, clearing any slide id so the event carries only
     * one of the two; it does nothing unless the video-loaded analytics code is enabled.
     */
    public void trackStep(String stepId) {
        try {
            if (Plotline.getInstance().getEnabledAnalyticsCodes().contains(AnalyticsCode.PL_I_VIDEO_LOADED.name())) {
                this.stepId = stepId;
                this.slideId = null;
                this.loadStartTime = System.currentTimeMillis();
                this.analyticsReported = false;
                registerFirstFrameListener();
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Same as trackStep, but for a slide id, and it clears the step id.
     */
    public void trackSlide(String slideId) {
        try {
            if (Plotline.getInstance().getEnabledAnalyticsCodes().contains(AnalyticsCode.PL_I_VIDEO_LOADED.name())) {
                this.slideId = slideId;
                this.stepId = null;
                this.loadStartTime = System.currentTimeMillis();
                this.analyticsReported = false;
                registerFirstFrameListener();
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Removes any earlier frame listener, so only one timing is pending at a time.
     */
    public final void registerFirstFrameListener() {
        try {
            if (!Plotline.getInstance().getEnabledAnalyticsCodes().contains(AnalyticsCode.PL_I_VIDEO_LOADED.name())) return;
            if (player == null) return;

            if (frameListener != null) player.removeListener(frameListener);
            frameListener = new Player.Listener() {
                @Override
                public void onRenderedFirstFrame() {
                    reportFirstFrameLoaded();
                }
            };
            player.addListener(frameListener);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Reports at most once per trackStep or trackSlide call: the flag and the removal of the
     * listener stop later first frames, such as after a seek, from sending again. The time is
     * measured from the track call.
     */
    public final void reportFirstFrameLoaded() {
        try {
            if (!Plotline.getInstance().getEnabledAnalyticsCodes().contains(AnalyticsCode.PL_I_VIDEO_LOADED.name())) return;
            if (analyticsReported) return;
            if (loadStartTime == null) return;

            analyticsReported = true;
            if (frameListener != null && player != null) {
                player.removeListener(frameListener);
                frameListener = null;
            }
            long firstLoadTime = System.currentTimeMillis() - loadStartTime;
            DebugHelper.log("VIDEO_PLAYER: First frame loaded in " + firstLoadTime + "ms");

            Map<String, Object> params = new LinkedHashMap<>();
            params.put("firstLoadTime", firstLoadTime);
            if (stepId != null) {
                params.put("stepId", stepId);
            } else if (slideId != null) {
                params.put("slideId", slideId);
            }
            DebugHelper.sendAnalyticsEvent(AnalyticsCode.PL_I_VIDEO_LOADED, params);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Values outside 1..100 are dropped; the callback gets the percentage as a string, such as
     * "30".
     */
    public final void reportProgress(int percentage) {
        if (percentage > 0 && percentage <= 100) {
            if (progressCallback != null) {
                progressCallback.onProgress(String.valueOf(percentage));
            }
        }
    }
}
