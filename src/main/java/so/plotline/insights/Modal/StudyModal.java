/*
 * Drives a bottom-sheet survey dialog through its questions with one shared index, current. The
 * constructor builds the fixed card (close button, progress bar, body, finish button) once. show
 * moves itself to the main thread and renders question 0 on the first display, and showQuestion
 * rebuilds only the body. Radio picks, checkbox submits and the finish button all lead into
 * answer, which checks that the index still matches current, sends the response, and then renders
 * the next question or marks the study completed and ends with the thank-you screen or a dismiss.
 * Closing runs onDismissed, which clears the shown flag and tracks the outcome.
 */
package so.plotline.insights.Modal;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import so.plotline.insights.FlowViews.DimenUtils;
import so.plotline.insights.Helpers.Analytics;
import so.plotline.insights.Helpers.ColorUtils;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Helpers.ViewStyler;
import so.plotline.insights.Models.Campaign;
import so.plotline.insights.Models.Question;
import so.plotline.insights.Network.EventSender;
import so.plotline.insights.Plotline;
import so.plotline.insights.R;

/**
 * The survey of a study: a dialog over the activity that shows one question at a time with a
 * progress bar, a close button and a next/submit button. Each answer is sent to the backend as a
 * "Plotline Study Response" event. After the last one the thank-you screen shows (when the study
 * asks for it) and closes itself; closing clears the shown-study flag and tracks the study as
 * completed or dismissed.
 */
public class StudyModal extends Dialog {
    public static final String RESPONSE_EVENT = "Plotline Study Response";
    /**
     * Three seconds: the delay after which the thank-you screen closes itself, posted on the card
     * view.
     */
    public static final long THANK_YOU_MS = 3000;

    public final Activity activity;
    public final String studyId;
    public final List<Question> questions;
    public final Boolean showThankYouScreen;
    public final String thankYouText;
    /** Kept from the study; the modal draws no branding either way. */
    public final Boolean hidePlotline;
    public final String thankYouImageUrl;
    /** dp; 0 leaves the image at its own width. */
    public final int imageWidth;

    /**
     * Holds -1 until the first question renders, then the shown question's index, and
     * questions.size() once the thank-you screen is up, so answer rejects any later pick.
     */
    public int current = -1;
    /**
     * Set only when the last question is answered; onDismissed reads it to choose between the
     * completed and dismissed events.
     */
    public boolean completed = false;
    public LinearLayout card, body;
    public TextView closeButton, finishButton, title, description;
    public ProgressBar progressBar;
    public OptionsModal optionsModal;

    public static StudyModal create(Activity activity, String studyId, List<Question> questions, Boolean showThankYouScreen,
                                    String thankYouText, Boolean hidePlotline, String thankYouImageUrl, int imageWidth) {
        return new StudyModal(activity, studyId, questions, showThankYouScreen, thankYouText, hidePlotline, thankYouImageUrl, imageWidth);
    }

    public StudyModal(Activity activity, String studyId, List<Question> questions, Boolean showThankYouScreen,
                      String thankYouText, Boolean hidePlotline, String thankYouImageUrl, int imageWidth) {
        super(activity, android.R.style.Theme_Material_Light_Dialog_NoActionBar);
        this.activity = activity;
        this.studyId = studyId;
        this.questions = questions;
        // A null flag counts as false, so no thank-you screen is shown.
        this.showThankYouScreen = Boolean.TRUE.equals(showThankYouScreen);
        this.thankYouText = thankYouText == null ? "" : thankYouText;
        this.hidePlotline = hidePlotline;
        this.thankYouImageUrl = thankYouImageUrl == null ? "" : thankYouImageUrl;
        this.imageWidth = imageWidth;
        // Taps outside cannot close the dialog; the close button and the back key still can.
        setCanceledOnTouchOutside(false);
        // Registered here so that every close path (the close button, the back key, the last
        // answer without a thank-you screen, or the auto-close) reaches onDismissed.
        setOnDismissListener(dialog -> onDismissed());
        buildViews();
    }

    void buildViews() {
        Context context = getContext();
        card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        int background = ColorUtils.resolveColor(context, "", R.color.plotline_option_background);
        card.setBackground(ColorUtils.buildRoundedDrawable(context, R.drawable.plotline_button_black, 16, background, 0, 0));

        closeButton = new TextView(context);
        closeButton.setText("\u2715");
        closeButton.setTextColor(ColorUtils.resolveColor(context, ColorUtils.optionTextColor, R.color.plotline_option_text));
        closeButton.setOnClickListener(v -> dismiss());
        LinearLayout.LayoutParams closeParams = wrap();
        closeParams.gravity = Gravity.END;
        card.addView(closeButton, closeParams);

        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // The max is the question count and showQuestion sets progress to index + 1. With 3
        // questions, the second shows as 2 of 3 and the last fills the bar.
        progressBar.setMax(questions.size());
        ColorUtils.setProgressTint(progressBar, ColorUtils.resolveColor(context, ColorUtils.buttonBackgroundName, R.color.plotline_button_background));
        card.addView(progressBar, fill());

        body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        card.addView(body, fill());

        finishButton = new TextView(context);
        finishButton.setGravity(Gravity.CENTER);
        finishButton.setOnClickListener(v -> submit());
        card.addView(finishButton, fill());

        // Styles the fixed parts of the card; the null slots are the per-question views that
        // showQuestion styles itself.
        ViewStyler.applyLayoutStyles(card, null, null, progressBar, finishButton, closeButton, null);
        setContentView(card);
    }

    /** Shows the first question on the main thread, unless the activity is going away. */
    @Override
    public void show() {
        // Dialog windows must be shown from the main thread, so a call from elsewhere reposts
        // itself and returns.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(this::show);
            return;
        }
        try {
            // Nothing is shown for a finishing activity or an empty study. The shown flag is
            // cleared here because no dismissal will follow to clear it.
            if (activity.isFinishing() || questions.isEmpty()) {
                Plotline.getInstance().setStudyShown(false);
                return;
            }
            // Only the first show renders question 0; a repeated show keeps the question in
            // progress.
            if (current < 0) showQuestion(0);
            super.show();
            // Window settings come after super.show, so the dialog sits full-width at the bottom
            // and the card's own rounded background shows through.
            Window window = getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                window.setGravity(Gravity.BOTTOM);
            }
        } catch (Exception e) {
            DebugHelper.logException(e);
            // A failure while showing also releases the shown flag, since the survey never
            // appears.
            Plotline.getInstance().setStudyShown(false);
        }
    }

    /** Replaces the body with the question's title, description, content and options. */
    public void showQuestion(int index) {
        Context context = getContext();
        current = index;
        // index must lie within questions; callers pass 0, or current + 1 below the size.
        Question question = questions.get(index);
        progressBar.setProgress(index + 1);
        // Only the body is rebuilt; the close button, progress bar and finish button persist
        // across questions.
        body.removeAllViews();

        title = new TextView(context);
        description = new TextView(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        LottieAnimationView loader = new LottieAnimationView(context);
        content.addView(loader, wrap());
        body.addView(title, fill());
        body.addView(description, fill());
        body.addView(content, fill());

        ViewStyler.applyTextStyle(title, question.title, ColorUtils.resolveColor(context, ColorUtils.titleStyles.fontColor, R.color.plotline_option_text), "TEXT_TYPE_TITLE", question.isMandatory);
        ViewStyler.applyTextStyle(description, question.description, ColorUtils.resolveColor(context, ColorUtils.descriptionStyles.fontColor, R.color.plotline_option_text), "TEXT_TYPE_DESCRIPTION");
        ViewStyler.applyLayoutStyles(null, title, description, null, null, null, content);
        ViewStyler.collapseEmptyTexts(question, title, description);
        ViewStyler.addQuestionContent(context, content, loader, question);
        // The loader is kept only for VIDEO layouts; every other layout hides it here.
        if (question.layout == null || !"VIDEO".equals(question.layout.layoutType)) loader.setVisibility(View.GONE);

        // Single-choice means the question has options and is not multi-choice; a question without
        // options counts as neither.
        boolean single = !question.options.isEmpty() && !Question.TYPE_MULTI.equals(question.type);
        optionsModal = null;
        if (!question.options.isEmpty()) {
            // The pick callback captures this question's index, so a tap that arrives after the
            // modal has moved on fails the index check in answer.
            optionsModal = new OptionsModal(context, question, optionId -> answer(index, Collections.singletonList(optionId)), this::onSelectionChanged);
            body.addView(optionsModal, fill());
        }

        // A single-choice pick answers at once, so only the other questions have the button.
        finishButton.setVisibility(single ? View.GONE : View.VISIBLE);
        // With 3 questions, indexes 0 and 1 read Next and index 2 reads Submit.
        String label = index + 1 < questions.size() ? "Next" : "Submit";
        ViewStyler.applyTextStyle(finishButton, label, ColorUtils.resolveColor(context, ColorUtils.buttonTextName, R.color.plotline_button_text), "TEXT_TYPE_BUTTON_TEXt");
        // A question without options gets the enabled state at once. Otherwise the state follows
        // the current selection, which onSelectionChanged keeps in step.
        ViewStyler.styleFinishButton(finishButton, optionsModal == null || !optionsModal.getSelectedOptionIds().isEmpty());
    }

    /** A checkbox row changed: the button is enabled while at least one row is checked. */
    void onSelectionChanged() {
        if (optionsModal != null) ViewStyler.styleFinishButton(finishButton, !optionsModal.getSelectedOptionIds().isEmpty());
    }

    void submit() {
        // A question without options is submitted with an empty list, which advances without
        // sending a response.
        answer(current, optionsModal == null ? new ArrayList<>() : optionsModal.getSelectedOptionIds());
    }

    /**
     * Records the answer to the question at index and moves on. Picks that arrive for a question
     * no longer shown (repeated taps) are ignored.
     */
    public void answer(int index, List<String> optionIds) {
        // isShowing also drops picks that land after the dialog has closed.
        if (index != current || !isShowing()) return;
        Question question = questions.get(index);
        // An empty selection sends no event but still advances.
        if (!optionIds.isEmpty()) sendResponse(question, optionIds);
        if (index + 1 < questions.size()) {
            showQuestion(index + 1);
            return;
        }
        // Set before dismiss, so onDismissed, which the dismiss triggers, tracks the study as
        // completed.
        completed = true;
        if (showThankYouScreen) {
            showThankYou();
        } else {
            dismiss();
        }
    }

    void sendResponse(Question question, List<String> optionIds) {
        try {
            // Each response is its own one-event batch carrying the study, the question, its type
            // and the chosen ids as a JSON array. Errors raised while building or sending it are
            // only logged, so the survey keeps going.
            JSONObject properties = new JSONObject()
                    .put("studyId", studyId)
                    .put("questionId", question.questionId)
                    .put("questionType", question.type)
                    .put("optionIds", new JSONArray(optionIds));
            EventSender.send(new JSONArray().put(new JSONObject().put("eventName", RESPONSE_EVENT).put("properties", properties)), null);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /** The thank-you text with its optional image; the modal closes itself after THANK_YOU_MS. */
    public void showThankYou() {
        Context context = getContext();
        // Moving current past the last index makes answer ignore any pick still in flight.
        current = questions.size();
        progressBar.setVisibility(View.GONE);
        finishButton.setVisibility(View.GONE);
        body.removeAllViews();
        if (!thankYouImageUrl.isEmpty()) {
            ImageView image = new ImageView(context);
            image.setAdjustViewBounds(true);
            // The width is converted from dp to pixels; a negative value also falls back to
            // WRAP_CONTENT, as 0 does.
            int width = imageWidth > 0 ? (int) DimenUtils.dpToPx(imageWidth) : ViewGroup.LayoutParams.WRAP_CONTENT;
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            imageParams.gravity = Gravity.CENTER_HORIZONTAL;
            body.addView(image, imageParams);
            Glide.with(context).load(thankYouImageUrl).into(image);
        }
        title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        body.addView(title, fill());
        ViewStyler.applyTextStyle(title, thankYouText, ColorUtils.resolveColor(context, ColorUtils.titleStyles.fontColor, R.color.plotline_option_text), "TEXT_TYPE_TITLE");
        // The delayed close runs on the card's handler, and the isShowing check skips it when the
        // user closed the dialog during the wait.
        card.postDelayed(() -> {
            try {
                if (isShowing()) dismiss();
            } catch (Exception e) {
                DebugHelper.logException(e);
            }
        }, THANK_YOU_MS);
    }

    void onDismissed() {
        // Cleared before tracking, so a failure in the store lookup or in tracking cannot leave
        // the flag set.
        Plotline.getInstance().setStudyShown(false);
        try {
            // The study may be missing from the store; the event is then tracked without labels.
            Campaign study = Plotline.getInstance().getStudyStore().surveys.get(studyId);
            Analytics.trackSystemEvent(completed ? "Plotline Study Completed" : "Plotline Study Dismissed",
                    new JSONObject().put("studyId", studyId), study != null ? study.labels : null);
        } catch (Exception e) {
            DebugHelper.logException(e);
        }
    }

    /**
     * Full width and content height, for the rows stacked in the card and the body.
     */
    static LinearLayout.LayoutParams fill() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Content size in both directions, for the close button and the loader.
     */
    static LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
