/*
 * Parses one node of a UI layout tree from JSON, recursing into child layouts and reading optional
 * per-component settings such as video, carousel, grid, tabs, web view, timer and animation.
 * isValid is the result the caller must check. It starts false and becomes true only after the
 * settings are read. It returns to false when a child is invalid, the styles fail to parse, or any
 * exception is thrown. Fields not reached before an early return keep their initial values, and
 * the web view listener and step fields are not filled from JSON here.
 */
package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.WebView.WebViewListener;
import so.plotline.insights.FlowViews.WebView.WebViewStep;
import so.plotline.insights.Helpers.DebugHelper;

public class Layout {
    /**
     * Constants for the distribution field, which stays UNEQUAL when the JSON omits it.
     */
    public static String OPERATOR_EQUAL = "EQUAL";
    public static String OPERATOR_UNEQUAL = "UNEQUAL";

    /**
     * Also false for layouts made with the no-argument constructor.
     */
    public Boolean isValid = false;

    public Integer offsetX = 0;
    public Integer offsetY = 0;

    public float[] margin = new float[4];
    public float[] padding = new float[4];

    /**
     * Read with optDouble, so a missing width or height becomes NaN rather than 0.
     */
    public Float width = 0f;
    public Float height = 0f;
    public Integer landscapeWidth = 400;

    public String alignX = "";
    public String alignY = "";

    public String layoutDirection = "";

    public String value = "";

    public String layoutType = "";

    public String distribution = OPERATOR_UNEQUAL;

    public Styles styles = new Styles();
    public Integer layoutWeight = 1;

    public Boolean setExplicitWidth = false;
    public Boolean fitWidthToImage = false;

    public List<Layout> layouts = new ArrayList<>();

    public Action onAction = new Action();
    /**
     * Stays null unless onSwipe is present, while onAction starts as an empty Action, so only
     * onSwipe needs a null check.
     */
    public Action onSwipe = null;

    public VideoPlayerConfig videoSettings = new VideoPlayerConfig();
    public CarouselSettings carouselSettings = new CarouselSettings();
    public GridSettings gridSettings = new GridSettings();
    public CategoryTabs categoryTabsSettings = null;
    public String inboxCategoryId = "";
    public boolean inboxSectionOnly = false;
    public FloaterSettings floaterSettings = new FloaterSettings();
    public LottieSettings lottieSettings = new LottieSettings();
    public UserReward rewardSettings = new UserReward();

    public WebViewSettings webViewSettings = new WebViewSettings();
    public WebViewListener webViewListener;
    public WebViewStep webView;
    public TimerConfig timerSettings = new TimerConfig();
    public CardWithLabelSettings cardWithLabelSettings = new CardWithLabelSettings();
    public CardWithLabelContainerSettings cardWithLabelContainerSettings = new CardWithLabelContainerSettings();
    public AnimationSettings animationSettings = new AnimationSettings();
    public boolean preloadWebview = false;
    public LoaderSettings loader = new LoaderSettings();
    public List<CanvasElement> canvasElements = new ArrayList<>();

    public Layout() {

    }

    public Layout(JSONObject layoutObject) {
        JSONArray jLayouts = null;
        try {
            // optInt gives 0 for missing or non-numeric offsets.
            this.offsetX = layoutObject.optInt("offsetX");
            this.offsetY = layoutObject.optInt("offsetY");
            JSONArray jMargin = layoutObject.optJSONArray("margin");
            // Fewer than four values leave the rest at 0, so [8, 4] gives {8, 4, 0, 0}.
            // Non-numeric entries become NaN. More than four throw ArrayIndexOutOfBoundsException,
            // which the outer catch turns into an invalid layout. Padding follows the same rules.
            this.margin = new float[4];
            if (jMargin != null) {
                for (int i = 0; i < jMargin.length(); i++) {
                    this.margin[i] = (float) jMargin.optDouble(i);
                }
            }
            JSONArray jPadding = layoutObject.optJSONArray("padding");
            this.padding = new float[4];
            if (jPadding != null) {
                for (int i = 0; i < jPadding.length(); i++) {
                    this.padding[i] = (float) jPadding.optDouble(i);
                }
            }
            this.width = (float) layoutObject.optDouble("width");
            this.height = (float) layoutObject.optDouble("height");
            // Only overwritten when the key exists, so the default 400 survives a missing key; a
            // non-numeric value gives 0.
            if (layoutObject.has("landscapeWidth")) {
                this.landscapeWidth = layoutObject.optInt("landscapeWidth");
            }
            this.alignX = layoutObject.optString("alignX");
            this.alignY = layoutObject.optString("alignY");
            this.layoutDirection = layoutObject.optString("layoutDirection");
            this.value = layoutObject.optString("value");
            this.layoutType = layoutObject.optString("layoutType");
            // optInt yields 0 for a missing key, replacing the initial weight of 1.
            this.layoutWeight = layoutObject.optInt("layoutWeight");
            this.setExplicitWidth = layoutObject.optBoolean("setExplicitWidth", false);
            this.fitWidthToImage = layoutObject.optBoolean("fitWidthToImage", false);
            jLayouts = layoutObject.optJSONArray("layouts");
            // The inner catch covers a value that is not an object, leaving the empty default
            // Action; Action's own constructor logs its field errors.
            if (layoutObject.has("onAction")) {
                try {
                    this.onAction = new Action(layoutObject.getJSONObject("onAction"));
                } catch (JSONException ignored) {
                }
            }

            if (layoutObject.has("onSwipe")) {
                try {
                    this.onSwipe = new Action(layoutObject.getJSONObject("onSwipe"));
                } catch (JSONException ignored) {
                }
            }

            this.layouts.clear();
            if (jLayouts != null) {
                for (int i = 0; i < jLayouts.length(); i++) {
                    // Children parse recursively. The first invalid one stops parsing and marks
                    // this layout invalid, leaving earlier children in the list and every later
                    // setting at its default. A non-object entry throws and is handled by the
                    // outer catch.
                    Layout child = new Layout(jLayouts.getJSONObject(i));
                    if (child.isValid) {
                        this.layouts.add(child);
                    } else {
                        this.isValid = false;
                        return;
                    }
                }
            }

            if (layoutObject.has("videoSettings")) {
                this.videoSettings = new VideoPlayerConfig(layoutObject.getJSONObject("videoSettings"));
            }

            if (layoutObject.has("styles")) {
                this.styles = new Styles(layoutObject.getJSONObject("styles"));
            } else {
                this.styles.valid = true;
            }
            if (!this.styles.valid) {
                this.isValid = false;
                return;
            }

            if (layoutObject.has("carouselSettings")) {
                this.carouselSettings = new CarouselSettings(layoutObject.getJSONObject("carouselSettings"));
            }

            if (layoutObject.has("gridSettings")) {
                this.gridSettings = new GridSettings(layoutObject.getJSONObject("gridSettings"));
            }

            // Unlike most settings, left null unless a non-null tabs object is given.
            if (layoutObject.has("categoryTabsSettings") && !layoutObject.isNull("categoryTabsSettings")) {
                this.categoryTabsSettings = new CategoryTabs(layoutObject.getJSONObject("categoryTabsSettings"));
            }

            // isNull is true for both a missing key and JSON null, so the empty default is kept in
            // either case.
            if (!layoutObject.isNull("inboxCategoryId"))
                this.inboxCategoryId = layoutObject.optString("inboxCategoryId", "");

            this.inboxSectionOnly = layoutObject.optBoolean("inboxSectionOnly", false);

            if (layoutObject.has("floaterSettings")) {
                this.floaterSettings = new FloaterSettings(layoutObject.getJSONObject("floaterSettings"));
            }

            if (layoutObject.has("rewardSettings")) {
                this.rewardSettings = new UserReward(layoutObject.getJSONObject("rewardSettings"));
            }

            if (layoutObject.has("webViewSettings")) {
                this.webViewSettings = new WebViewSettings(layoutObject.getJSONObject("webViewSettings"));
            }

            if (layoutObject.has("distribution")) {
                this.distribution = layoutObject.optString("distribution");
            }

            if (layoutObject.has("lottieSettings") && !layoutObject.isNull("lottieSettings"))
                this.lottieSettings = new LottieSettings(layoutObject.getJSONObject("lottieSettings"));

            if (layoutObject.has("timerSettings") && !layoutObject.isNull("timerSettings"))
                this.timerSettings = new TimerConfig(layoutObject.getJSONObject("timerSettings"));

            if (layoutObject.has("cardWithLabelSettings") && !layoutObject.isNull("cardWithLabelSettings")) {
                this.cardWithLabelSettings = new CardWithLabelSettings(layoutObject.getJSONObject("cardWithLabelSettings"));
            }

            if (layoutObject.has("cardWithLabelContainerSettings") && !layoutObject.isNull("cardWithLabelContainerSettings")) {
                this.cardWithLabelContainerSettings = new CardWithLabelContainerSettings(layoutObject.getJSONObject("cardWithLabelContainerSettings"));
            }

            if (layoutObject.has("animationSettings") && !layoutObject.isNull("animationSettings")) {
                this.animationSettings = new AnimationSettings(layoutObject.getJSONObject("animationSettings"));
            }

            this.preloadWebview = layoutObject.optBoolean("preloadWebview", false);

            // optJSONObject returns null for a missing, null or non-object value, so all three
            // keep the default loader.
            if (layoutObject.optJSONObject("loader") != null) {
                this.loader = new LoaderSettings(layoutObject.getJSONObject("loader"));
            }

            // Set before canvas elements are read. A non-object canvas entry throws afterward and
            // the catch sets isValid back to false, though elements already added remain.
            this.isValid = true;

            if (layoutObject.has("canvasElements") && !layoutObject.isNull("canvasElements")) {
                JSONArray jCanvas = layoutObject.optJSONArray("canvasElements");
                if (jCanvas != null) {
                    for (int i = 0; i < jCanvas.length(); i++) {
                        // CanvasElement catches its own errors, so only a non-object entry can
                        // stop this loop.
                        this.canvasElements.add(new CanvasElement(jCanvas.getJSONObject(i)));
                    }
                }
            }
        } catch (Exception e) {
            this.isValid = false;
            DebugHelper.logException(e);
        }
    }
}
