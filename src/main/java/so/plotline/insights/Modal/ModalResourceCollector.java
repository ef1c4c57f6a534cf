package so.plotline.insights.Modal;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.FlowViews.StepViewFactory;
import so.plotline.insights.Helpers.ColorUtils;
import so.plotline.insights.Models.FontStyle;
import so.plotline.insights.Models.Layout;
import so.plotline.insights.Models.Question;
import so.plotline.insights.Models.Styles;

/** The assets a study modal shows, gathered before it opens. Every list is a new, mutable one. */
public class ModalResourceCollector {
    /** The images of the questions' layouts, then the thank-you image when there is one. */
    public static List<String> getImageUrls(List<Question> questions, String thankYouImageUrl) {
        List<String> images = new ArrayList<>();
        for (Layout layout : layouts(questions)) images.addAll(StepViewFactory.collectImageUrls(layout));
        if (thankYouImageUrl != null && !thankYouImageUrl.isEmpty()) images.add(thankYouImageUrl);
        return images;
    }

    /** The fonts of the modal's theme: the title, description, option and button styles. */
    public static List<FontStyle> getFonts() {
        List<FontStyle> fonts = new ArrayList<>();
        for (Styles styles : new Styles[]{ColorUtils.titleStyles, ColorUtils.descriptionStyles, ColorUtils.optionStyles, ColorUtils.buttonStyles}) {
            FontStyle font = new FontStyle(styles);
            if (font.isValid()) fonts.add(font);
        }
        return fonts;
    }

    public static List<String> getLottieUrls(List<Question> questions) {
        List<String> lotties = new ArrayList<>();
        for (Layout layout : layouts(questions)) lotties.addAll(StepViewFactory.collectLottieUrls(layout));
        return lotties;
    }

    public static List<Layout> getWebViews(List<Question> questions) {
        List<Layout> webViews = new ArrayList<>();
        for (Layout layout : layouts(questions)) webViews.addAll(StepViewFactory.collectWebViewSteps(layout));
        return webViews;
    }

    static List<Layout> layouts(List<Question> questions) {
        List<Layout> layouts = new ArrayList<>();
        if (questions == null) return layouts;
        for (Question question : questions) if (question != null && question.layout != null) layouts.add(question.layout);
        return layouts;
    }
}
