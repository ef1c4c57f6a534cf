/*
 * Turns a step's or a survey question's Layout tree into Android views by recursing through
 * createView, one view per node and its children, and walks the same tree to list what must be
 * fetched before the step is shown. createView styles each node last through applyBox, which gives
 * every view LinearLayout margin params. Parents such as the grid, the container and the carousel
 * read and change those params after addChildren, and inFrame converts them for a FrameLayout.
 * Canvas elements are added as views after the content and placed again on every layout pass.
 * LIQUID_TOKEN is shared with FlowViewHelper, so both read tokens the same way.
 */
package so.plotline.insights.FlowViews;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import so.plotline.insights.AppStateManager;
import so.plotline.insights.FlowViews.WebView.WebViewStep;
import so.plotline.insights.Helpers.AnimationEffect;
import so.plotline.insights.Helpers.ColorUtils;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.LottieCache;
import so.plotline.insights.Models.Action;
import so.plotline.insights.Models.CanvasElement;
import so.plotline.insights.Models.CarouselSettings;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.FontStyle;
import so.plotline.insights.Models.Layout;
import so.plotline.insights.Models.Question;
import so.plotline.insights.Models.Styles;
import so.plotline.insights.Models.VideoPlayerConfig;
import so.plotline.insights.R;

/**
 * Builds the views of a step from its layout tree, and collects the assets a layout needs before
 * it is shown. Layout types: CONTAINER (and MENU) stack their children along layoutDirection,
 * HORIZONTALSCROLL and CAROUSEL scroll them sideways, GRID puts gridSettings.perRow in a row;
 * TEXT, BUTTON, IMAGE/SHAPEABLEIMAGE, LOTTIE, VIDEO and WEBVIEW show their value.
 */
public class StepViewFactory {
    /**
     * Group 1 is the key: letters, digits and any of _ . $ -, with optional spaces inside the
     * braces. For example "Hi {{ user.name }}" gives "user.name", while "{{ first name }}" does
     * not match because the key holds a space.
     */
    public static final Pattern LIQUID_TOKEN = Pattern.compile("\\{\\{\\s*([A-Za-z0-9_.$-]+)\\s*\\}\\}");

    /**
     * The step's view, or null when it has no layout: a FrameLayout holding the layout's root as
     * child 0 and its canvas elements over it; actions are reported to the callback.
     */
    public static View createFlowView(Context context, FlowStep step, AppStateManager.ActionCallback callback) {
        // FlowDialog.next treats a null result as a step it cannot show and closes the flow as
        // dismissed.
        if (step == null || step.layout == null) return null;
        try {
            // The root is built, moved into FrameLayout params that keep its size and margins, and
            // then wrapped with the root's canvas elements; createView skips those elements for
            // the root so they are not added twice.
            return canvasHolder(context, inFrame(createView(context, step.layout, step, callback)), step.layout.canvasElements, step, callback);
        } catch (Exception e) {
            // An exception in any node drops the whole step rather than showing part of it.
            DebugHelper.logException(e);
            return null;
        }
    }

    /** A survey question's content view, or null. */
    public static View createQuestionView(Context context, Question question) {
        if (question == null || question.layout == null) return null;
        try {
            // With no step, tokens stay as written and no click handlers are set; the root's
            // canvas elements are still added inside createView, since step is null there.
            return createView(context, question.layout, null, null);
        } catch (Exception e) {
            DebugHelper.logException(e);
            return null;
        }
    }

    public static View createView(Context context, Layout layout, FlowStep step, AppStateManager.ActionCallback callback) {
        View view;
        // A null type becomes "" and falls to the default branch, which builds a plain stacking
        // container.
        String type = layout.layoutType == null ? "" : layout.layoutType;
        switch (type) {
            case "TEXT":
            case "BUTTON":
                TextView textView = new TextView(context);
                // Token keys with no loaded value become empty text here.
                applyTextStyles(context, layout, layout.styles, textView, replaceTokens(layout.value, step), false);
                view = textView;
                break;
            case "IMAGE":
            case "SHAPEABLEIMAGE":
                ImageView imageView = new ImageView(context);
                imageView.setAdjustViewBounds(true);
                imageView.setScaleType(scaleType(layout.styles.bgImageFit));
                // Glide is given the application context, so the load is tied to the application
                // rather than to the dialog's activity.
                Glide.with(context.getApplicationContext()).load(layout.value).into(imageView);
                view = imageView;
                break;
            case "LOTTIE":
                LottieAnimationView lottieView = new LottieAnimationView(context);
                LottieCache.loadAnimation(context, lottieView, layout.value);
                view = lottieView;
                break;
            case "VIDEO":
                VideoPlayerView video = new VideoPlayerView(context, null, false, false, null, layout.videoSettings, null);
                // An HLS stream plays from its URL, any other video from the copy that the loader downloaded.
                String url = VideoPlayerConfig.getVideoUrl(layout);
                // A video marked corrupted gets no URI and shows nothing; the file path is the
                // same one FlowViewHelper.getBundledAssetPath returns.
                if (!layout.videoSettings.corrupted) video.setVideoURI(VideoPlayerConfig.isHlsUrl(url) ? Uri.parse(url) : Uri.fromFile(new File(DimenUtils.getVideoPath(context, url))));
                view = video;
                break;
            case "WEBVIEW":
                // A webView already held by the layout is reused; it is first detached from any
                // former parent, because a view that still has a parent cannot be added to
                // another.
                view = layout.webView != null ? layout.webView : new WebViewStep(context, layout);
                if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
                break;
            case "GRID":
                GridLayout grid = new GridLayout(context);
                // A perRow of 0 or less still gives one column.
                grid.setColumnCount(Math.max(1, layout.gridSettings.perRow));
                addChildren(context, grid, layout, step, callback);
                // gridSettings' spacings (dp) go between the columns and between the rows.
                for (int i = 0; i < grid.getChildCount(); i++) {
                    // By this point each child's params are margin params, because GridLayout
                    // converts the LinearLayout params from applyBox into its own params and keeps
                    // the margins.
                    ViewGroup.MarginLayoutParams cell = (ViewGroup.MarginLayoutParams) grid.getChildAt(i).getLayoutParams();
                    // Worked case with perRow 3: child 4 sits in column 1 (4 % 3), so it gets the
                    // horizontal spacing on its left, and since 4 >= 3 it is in the second row and
                    // also gets the vertical spacing on top; child 0 gets neither.
                    if (i % grid.getColumnCount() > 0) cell.leftMargin += px(layout.gridSettings.horizontalSpacing);
                    if (i >= grid.getColumnCount()) cell.topMargin += px(layout.gridSettings.verticalSpacing);
                }
                view = grid;
                break;
            default:
                LinearLayout container = new LinearLayout(context);
                // MENU, CONTAINER and any unknown type land here; only a HORIZONTAL direction or a
                // scrolling type lays children out sideways.
                boolean sideways = "HORIZONTAL".equals(layout.layoutDirection) || "HORIZONTALSCROLL".equals(type) || "CAROUSEL".equals(type);
                container.setOrientation(sideways ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
                container.setGravity(gravity(layout));
                addChildren(context, container, layout, step, callback);
                // EQUAL shares the space along the container equally; otherwise each child takes
                // its layoutWeight of what is left.
                boolean equal = Layout.OPERATOR_EQUAL.equals(layout.distribution);
                for (int i = 0; i < container.getChildCount(); i++) {
                    // The cast holds because applyBox gave each child LinearLayout.LayoutParams,
                    // and layouts.get(i) matches child i because addChildren adds one view per
                    // child, in order.
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) container.getChildAt(i).getLayoutParams();
                    params.weight = equal ? 1 : layout.layouts.get(i).layoutWeight;
                    // Zeroing the size along the axis lets the weight alone split the space: three
                    // children in a 300 px row get 100 px each, margins aside.
                    if (equal && sideways) params.width = 0;
                    if (equal && !sideways) params.height = 0;
                }
                if ("HORIZONTALSCROLL".equals(type) || "CAROUSEL".equals(type)) {
                    HorizontalScrollView scroll = new HorizontalScrollView(context);
                    scroll.setHorizontalScrollBarEnabled(false);
                    scroll.addView(container);
                    // For a carousel the scroll view is wrapped again, with its indicator row
                    // under it.
                    view = "CAROUSEL".equals(type) ? carousel(context, scroll, container, layout.carouselSettings) : scroll;
                } else {
                    view = container;
                }
        }
        // bgImage is compared with the empty string directly, so it is expected never to be null.
        if (!layout.styles.bgImage.isEmpty()) view = overBackgroundImage(context, view, layout);
        // A nested node's canvas elements go over it (the step root's over the step, in createFlowView).
        if (!layout.canvasElements.isEmpty() && (step == null || layout != step.layout)) view = canvasHolder(context, view, layout.canvasElements, step, callback);
        // The box is applied to the outermost view, meaning the background frame or the canvas
        // holder when either was added, and it replaces any params set earlier.
        applyBox(view, layout);
        Action action = layout.onAction;
        if (callback != null && action != null && action.action != null && !action.action.isEmpty()) {
            // The step id is read once, when the view is built, and the click handler keeps it.
            String stepId = step == null ? null : step.stepId;
            Runnable handle = () -> callback.handle(stepId, action.action, action.effect, action.target,
                    action.platform, action.requireDismiss, action.isDismiss);
            // With an animation type the press runs the animation, and the action when it ends.
            AnimationEffect effect = AnimationEffect.fromAnimationType(layout.animationSettings.animationType);
            view.setOnClickListener(v -> {
                // With no animation type the action runs at once, on the press.
                if (effect == null) handle.run();
                else effect.animate(v, layout.styles, layout.animationSettings, handle);
            });
        }
        return view;
    }

    static ImageView.ScaleType scaleType(String fit) {
        // Any fit other than "FIT", null included, crops to fill.
        return "FIT".equals(fit) ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP;
    }

    /**
     * The node's content in a frame over its background image (a Lottie for a Lottie media type),
     * which fills the node's box, padding included, fitted as bgImageFit says.
     */
    static View overBackgroundImage(Context context, View content, Layout layout) {
        // A LottieAnimationView is an ImageView, so both kinds share the scale type and the frame
        // code below.
        boolean lottie = "LOTTIE".equals(layout.styles.mediaType);
        ImageView image = lottie ? new LottieAnimationView(context) : new ImageView(context);
        image.setScaleType(scaleType(layout.styles.bgImageFit));
        if (lottie) LottieCache.loadAnimation(context, (LottieAnimationView) image, layout.styles.bgImage);
        else Glide.with(context.getApplicationContext()).load(layout.styles.bgImage).into(image);
        FrameLayout.LayoutParams fill = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The padding arrays run top, right, bottom, left. applyBox later pads the frame, and
        // these negative margins of the same size pull the image back out to the box edges; with
        // 16 dp of padding the image spreads 16 dp past the content on each side.
        fill.setMargins(-px(layout.padding[3]), -px(layout.padding[0]), -px(layout.padding[1]), -px(layout.padding[2]));
        FrameLayout frame = new FrameLayout(context);
        frame.addView(image, fill);
        frame.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return frame;
    }

    /**
     * The carousel's cards (the strip's children) as its settings say: cardWidth of the screen
     * width each when useCardWidth, itemSpacing dp apart, and unless showIndicators is FALSE a row
     * under the strip, within the indicator margins, of one dot a card (the shown card's dot full).
     */
    static View carousel(Context context, HorizontalScrollView scroll, LinearLayout strip, CarouselSettings settings) {
        for (int i = 0; i < strip.getChildCount(); i++) {
            LinearLayout.LayoutParams card = (LinearLayout.LayoutParams) strip.getChildAt(i).getLayoutParams();
            // cardWidth is a fraction of the screen width: 0.8 on a 1080 px screen gives 864 px
            // cards, and without useCardWidth the cards keep their own width.
            if (Boolean.TRUE.equals(settings.useCardWidth) && settings.cardWidth != null) card.width = (int) (DimenUtils.getScreenWidth() * settings.cardWidth);
            // The spacing goes on the left of every card after the first, so there is no gap
            // before the first card.
            if (i > 0) card.leftMargin += px(settings.itemSpacing);
        }
        // Only an explicit FALSE hides the dots; a null setting shows them.
        if (Boolean.FALSE.equals(settings.showIndicators)) return scroll;
        LinearLayout dots = new LinearLayout(context);
        dots.setGravity(Gravity.CENTER_HORIZONTAL);
        for (int i = 0; i < strip.getChildCount(); i++) {
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            // Each dot is coloured from the plotline_option_text colour resource.
            shape.setColor(ColorUtils.resolveColor(context, "", R.color.plotline_option_text));
            View dot = new View(context);
            dot.setBackground(shape);
            // The first card counts as shown before any scrolling happens.
            dot.setAlpha(i == 0 ? 1f : 0.3f);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(px(6), px(6));
            params.setMargins(px(3), 0, px(3), 0);
            dots.addView(dot, params);
        }
        scroll.getViewTreeObserver().addOnScrollChangedListener(() -> {
            // The shown card is the one whose left edge is nearest the scroll offset. With cards
            // at 0, 880 and 1760 px and scrollX at 1000, card 1 is 120 px away and wins, and a tie
            // keeps the earlier card.
            int shown = 0;
            for (int i = 1; i < strip.getChildCount(); i++) {
                if (Math.abs(strip.getChildAt(i).getLeft() - scroll.getScrollX()) < Math.abs(strip.getChildAt(shown).getLeft() - scroll.getScrollX())) shown = i;
            }
            for (int i = 0; i < dots.getChildCount(); i++) dots.getChildAt(i).setAlpha(i == shown ? 1f : 0.3f);
        });
        LinearLayout.LayoutParams row = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The same indicator margins apply on both sides and on both top and bottom.
        row.setMargins(px(settings.indicatorMarginHorizontal), px(settings.indicatorMarginVertical), px(settings.indicatorMarginHorizontal), px(settings.indicatorMarginVertical));
        LinearLayout carousel = new LinearLayout(context);
        carousel.setOrientation(LinearLayout.VERTICAL);
        carousel.addView(scroll);
        carousel.addView(dots, row);
        return carousel;
    }

    /**
     * Children are added in layout order, and the container and grid loops depend on that to match
     * each child to its own Layout.
     */
    static void addChildren(Context context, ViewGroup parent, Layout layout, FlowStep step, AppStateManager.ActionCallback callback) {
        for (Layout child : layout.layouts) {
            parent.addView(createView(context, child, step, callback));
        }
    }

    /** The view with its box's size and margins as FrameLayout params. */
    static View inFrame(View view) {
        // This copies the width, height and margins that applyBox set, so it must run after
        // createView; gravity is left at the default, top-left.
        view.setLayoutParams(new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) view.getLayoutParams()));
        return view;
    }

    /**
     * A FrameLayout holding the content as child 0 and the canvas elements' views over it, placed
     * on each layout.
     */
    public static FrameLayout canvasHolder(Context context, View content, List<CanvasElement> elements, FlowStep step, AppStateManager.ActionCallback callback) {
        FrameLayout holder = new FrameLayout(context);
        // The content must be child 0, because placeCanvasElements reads element i at index i + 1.
        holder.addView(content);
        for (CanvasElement element : elements) holder.addView(inFrame(createView(context, element.layout, step, callback)));
        // Positions depend on measured sizes, so they are set again after every layout pass
        // instead of once when the holder is built.
        holder.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> placeCanvasElements(holder, elements));
        return holder;
    }

    /**
     * Puts each canvas element (the holder's child after its content) with its anchor point (a
     * fraction of its size) at x/y percent of the holder, turned by its rotation about that point.
     */
    static void placeCanvasElements(ViewGroup holder, List<CanvasElement> elements) {
        for (int i = 0; i < elements.size(); i++) {
            CanvasElement element = elements.get(i);
            View view = holder.getChildAt(i + 1);
            // Worked case: in a 400x800 holder, an element of 100x40 at left 0, top 0, with anchor
            // 0.5 and 0.5 at x 50 % and y 25 %, gets a pivot of (50, 20) and a translation of
            // (150, 180), so its centre sits at (200, 200) and it turns about that point.
            view.setPivotX(view.getWidth() * element.anchorX);
            view.setPivotY(view.getHeight() * element.anchorY);
            // Subtracting getLeft and getTop cancels the place the FrameLayout already put the
            // view, which also covers any margins copied by inFrame.
            view.setTranslationX(holder.getWidth() * element.xPercent / 100 - view.getPivotX() - view.getLeft());
            view.setTranslationY(holder.getHeight() * element.yPercent / 100 - view.getPivotY() - view.getTop());
            view.setRotation(element.rotation);
        }
    }

    static int gravity(Layout layout) {
        // An unknown or null alignment falls back to start and top.
        int horizontal = "CENTER".equals(layout.alignX) ? Gravity.CENTER_HORIZONTAL : "RIGHT".equals(layout.alignX) ? Gravity.END : Gravity.START;
        int vertical = "CENTER".equals(layout.alignY) ? Gravity.CENTER_VERTICAL : "BOTTOM".equals(layout.alignY) ? Gravity.BOTTOM : Gravity.TOP;
        return horizontal | vertical;
    }

    /** Size (dp; 0 wraps), margins and paddings (dp, top right bottom left), background and border. */
    static void applyBox(View view, Layout layout) {
        int width = size(layout.width);
        int height = size(layout.height);
        // LinearLayout params are given to every view, and parents of other kinds convert them
        // when the view is added.
        ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(width, height);
        // The margin array runs top, right, bottom, left, while setMargins takes left, top, right,
        // bottom, hence the indices 3, 0, 1, 2.
        params.setMargins(px(layout.margin[3]), px(layout.margin[0]), px(layout.margin[1]), px(layout.margin[2]));
        view.setLayoutParams(params);
        view.setPadding(px(layout.padding[3]), px(layout.padding[0]), px(layout.padding[1]), px(layout.padding[2]));
        Styles styles = layout.styles;
        // A new drawable is made only when a colour, border or radius is set; otherwise the view
        // keeps any background it already had.
        if (!styles.bgColor.isEmpty() || styles.borderSize > 0 || styles.borderRadius > 0) {
            GradientDrawable background = new GradientDrawable();
            background.setColor(parseColor(styles.bgColor, Color.TRANSPARENT));
            background.setCornerRadius(DimenUtils.dpToPx(styles.borderRadius));
            if (styles.borderSize > 0) background.setStroke(px(styles.borderSize), parseColor(styles.borderColor, Color.TRANSPARENT));
            view.setBackground(background);
            // Clipping to the outline of the rounded background keeps the children inside the
            // rounded corners.
            view.setClipToOutline(styles.borderRadius > 0);
        }
    }

    static int size(Float dp) {
        // Null, NaN or 0 wraps the content, any negative value fills the parent, and 120 dp
        // becomes its pixel size.
        if (dp == null || dp.isNaN() || dp == 0) return ViewGroup.LayoutParams.WRAP_CONTENT;
        if (dp < 0) return ViewGroup.LayoutParams.MATCH_PARENT;
        return px(dp);
    }

    static int px(float dp) {
        // The cast truncates the pixel value, so 10.7 px becomes 10.
        return (int) DimenUtils.dpToPx(dp);
    }

    static int parseColor(String colour, int fallback) {
        try {
            if (colour == null || colour.isEmpty()) return fallback;
            // A name found in Plotline.productColors is swapped for its value, and any other
            // string is parsed as written; a string that cannot be parsed gives the fallback.
            return Color.parseColor(so.plotline.insights.Plotline.productColors.optString(colour, colour));
        } catch (Exception e) {
            return fallback;
        }
    }

    public static void applyTextStyles(Context context, Layout layout, Styles styles, TextView textView, String text, boolean singleLine) {
        // Dark mode is off in this overload.
        applyTextStyles(context, layout, styles, textView, text, singleLine, false);
    }

    /**
     * Shows the text with the style's size, colour (the dark colour in dark mode when it has one),
     * weight, spacing, line count, alignment, decorations and font.
     */
    public static void applyTextStyles(Context context, Layout layout, Styles styles, TextView textView, String text, boolean singleLine, boolean darkMode) {
        // A null style is handled as a default Styles object.
        if (styles == null) styles = new Styles();
        // The suffix is joined to the text before decoration, so any decorations cover the suffix
        // too.
        textView.setText(decorateText(styles.textDecoration, (text == null ? "" : text) + (styles.textSuffix == null ? "" : styles.textSuffix)));
        if (styles.fontSize != null && styles.fontSize > 0) textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, styles.fontSize);
        String colour = darkMode && !styles.fontColorDark.isEmpty() ? styles.fontColorDark : styles.fontColor;
        textView.setTextColor(parseColor(colour, ColorUtils.resolveColor(context, "", R.color.plotline_option_text)));
        if (styles.fontSpacing != null && styles.fontSpacing != 0) textView.setLetterSpacing(styles.fontSpacing);
        if (singleLine || (styles.numberOfLines != null && styles.numberOfLines > 0)) {
            // singleLine wins over numberOfLines, and a cut text ends in an ellipsis.
            textView.setMaxLines(singleLine ? 1 : styles.numberOfLines);
            textView.setEllipsize(TextUtils.TruncateAt.END);
        }
        // Centring comes from either the style or the node's alignX, while right alignment comes
        // only from the style.
        int alignment = "CENTER".equals(styles.textAlignment) || (layout != null && "CENTER".equals(layout.alignX)) ? Gravity.CENTER_HORIZONTAL
                : "RIGHT".equals(styles.textAlignment) ? Gravity.END : Gravity.START;
        textView.setGravity(alignment | Gravity.CENTER_VERTICAL);
        // A weight of 600 or more is bold: 500 stays normal and 700 is bold.
        boolean bold = styles.fontWeight != null && styles.fontWeight >= 600;
        textView.setTypeface(textView.getTypeface(), bold ? Typeface.BOLD : Typeface.NORMAL);
        FontStyle font = new FontStyle(styles);
        if (font.isValid()) {
            // The font loads later; its typeface is applied on the view's thread with the same
            // boldness, and a null typeface leaves the current one in place.
            so.plotline.insights.Helpers.FontLoader.loadFont(context, font, typeface -> {
                if (typeface != null) textView.post(() -> textView.setTypeface(typeface, bold ? Typeface.BOLD : Typeface.NORMAL));
            });
        }
    }

    /** The text as HTML (so markup such as a coloured asterisk shows), underlined or struck as asked. */
    public static CharSequence decorateText(List<String> decorations, String text) {
        // Newlines become <br> because HTML parsing would fold them into spaces.
        String html = text == null ? "" : text.replace("\n", "<br>");
        if (decorations != null) {
            // Each tag wraps the whole string, so bold ends up outermost and underline innermost.
            if (decorations.contains("UNDERLINE")) html = "<u>" + html + "</u>";
            if (decorations.contains("STRIKETHROUGH")) html = "<s>" + html + "</s>";
            if (decorations.contains("ITALIC")) html = "<i>" + html + "</i>";
            if (decorations.contains("BOLD")) html = "<b>" + html + "</b>";
        }
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }

    /** The step's liquid tokens ({{ key }}) replaced with the attribute values loaded for it. */
    static String replaceTokens(String text, FlowStep step) {
        // With no loaded values the text comes back unchanged, tokens included.
        if (text == null || step == null || step.liquidAttributeValues == null) return text;
        Matcher matcher = LIQUID_TOKEN.matcher(text);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            String value = step.liquidAttributeValues.get(matcher.group(1));
            // Unlike FlowViewHelper.replaceLiquidTokens, which gives null, a missing key here
            // becomes empty text; quoteReplacement keeps a $ or \ in a value literal.
            matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? "" : value));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    // ---- collectors: each returns a new, changeable list and accepts a null layout ----

    interface Collector<T> {
        void collect(Layout layout, List<T> into);
    }

    /**
     * The list is built fresh on each call, so callers may change it.
     */
    static <T> List<T> collect(Layout layout, Collector<T> collector) {
        List<T> found = new ArrayList<>();
        walk(layout, collector, found);
        return found;
    }

    /**
     * The walk goes node first, then its children, then its canvas elements' layouts, so content
     * nested in canvas elements is found too; duplicates are kept unless a collector drops them.
     */
    static <T> void walk(Layout layout, Collector<T> collector, List<T> found) {
        if (layout == null) return;
        collector.collect(layout, found);
        for (Layout child : layout.layouts) walk(child, collector, found);
        for (CanvasElement element : layout.canvasElements) walk(element.layout, collector, found);
    }

    public static List<String> collectImageUrls(Layout layout) {
        return collect(layout, (l, into) -> {
            // Image nodes add their value, and any node with an IMAGE media type adds its
            // background image as well.
            if (("IMAGE".equals(l.layoutType) || "SHAPEABLEIMAGE".equals(l.layoutType)) && !l.value.isEmpty()) into.add(l.value);
            if (!l.styles.bgImage.isEmpty() && "IMAGE".equals(l.styles.mediaType)) into.add(l.styles.bgImage);
        });
    }

    public static List<String> collectLottieUrls(Layout layout) {
        return collect(layout, (l, into) -> {
            // Lottie comes both from LOTTIE nodes and from backgrounds whose media type is LOTTIE,
            // matching overBackgroundImage.
            if ("LOTTIE".equals(l.layoutType) && !l.value.isEmpty()) into.add(l.value);
            if (!l.styles.bgImage.isEmpty() && "LOTTIE".equals(l.styles.mediaType)) into.add(l.styles.bgImage);
        });
    }

    public static List<FontStyle> collectFontRequests(Layout layout) {
        return collect(layout, (l, into) -> {
            FontStyle font = new FontStyle(l.styles);
            // Only fonts that FontStyle counts as valid are requested, the same check
            // applyTextStyles makes before it loads a font.
            if (font.isValid()) into.add(font);
        });
    }

    public static List<Layout> collectVideoSteps(Layout layout) {
        return collect(layout, (l, into) -> {
            // The nodes themselves are returned so the loader can read each one's video settings.
            if ("VIDEO".equals(l.layoutType)) into.add(l);
        });
    }

    public static List<Layout> collectWebViewSteps(Layout layout) {
        return collect(layout, (l, into) -> {
            // Returning the nodes lets a prepared webView be set on each one, which createView
            // then reuses.
            if ("WEBVIEW".equals(l.layoutType)) into.add(l);
        });
    }

    /** The attribute keys that the layout's texts ask for through liquid tokens. */
    public static List<String> collectTextStrings(Layout layout) {
        return collect(layout, (l, into) -> {
            // A null value reads as empty text, and keys are kept once each in first-seen order:
            // "{{a}} {{b}} {{a}}" gives [a, b].
            Matcher matcher = LIQUID_TOKEN.matcher(l.value == null ? "" : l.value);
            while (matcher.find()) if (!into.contains(matcher.group(1))) into.add(matcher.group(1));
        });
    }
}
