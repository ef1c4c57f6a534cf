/*
 * Drives a StudyModal through a two-question survey on a Robolectric activity: a mandatory
 * single-choice question and a multi-choice question. Picking an option on the first question
 * moves on after 500 ms. On the second question the finish button stays disabled until an option
 * is checked. Finishing shows the thank-you text, sends one response event per question to the
 * stub backend and, after THANK_YOU_MS, closes the modal and clears the study-shown flag.
 */
package so.plotline.insights.Modal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import backend.StubBackend;
import so.plotline.insights.Models.QuestionParser;
import so.plotline.insights.OptionModals.MultiCorrectOptionView;
import so.plotline.insights.OptionModals.SingleCorrectOptionView;
import so.plotline.insights.Plotline;
import so.plotline.insights.TestBackend;

@RunWith(RobolectricTestRunner.class)
public class StudyModalTest {
    /**
     * q1 is mandatory, and its title is expected to show a trailing asterisk. q2's three options
     * sit at child indexes 0, 1 and 2.
     */
    static final String QUESTIONS = "[{\"questionId\":\"q1\",\"type\":\"SINGLE_CORRECT\",\"title\":\"How was it?\",\"isMandatory\":true,"
            + "\"options\":[{\"optionId\":\"good\",\"text\":\"Good\"},{\"optionId\":\"bad\",\"text\":\"Bad\"}]},"
            + "{\"questionId\":\"q2\",\"type\":\"MULTI_CORRECT\",\"title\":\"What did you use?\",\"options\":["
            + "{\"optionId\":\"x\",\"text\":\"X\"},{\"optionId\":\"y\",\"text\":\"Y\"},{\"optionId\":\"z\",\"text\":\"Z\"}]}]";

    @Test
    public void answersReachTheBackendThenTheThankYouScreenShowsAndCloses() throws Exception {
        StubBackend backend = TestBackend.connect();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Plotline.getInstance().setStudyShown(true);
        StudyModal modal = StudyModal.create(activity, "s1", QuestionParser.parseQuestions(new JSONArray(QUESTIONS)),
                true, "Thanks!", false, "", 0);
        modal.show();
        // Idling runs the work that show posted, so the modal is showing and its first question is
        // laid out.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(modal.isShowing());
        String mandatoryTitle = modal.title.getText().toString();

        // A single-choice pick answers after its 500 ms; the multi-choice button waits for a check.
        ((SingleCorrectOptionView) modal.optionsModal.getChildAt(1)).optionContainer.performClick();
        // The virtual clock moves forward exactly 500 ms, enough for the delayed advance to index
        // 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, modal.current);
        // Both titles are joined into one string so a single assertion checks them: "How was it?*"
        // for the mandatory q1 and plain text for q2.
        assertEquals("How was it?* What did you use?", mandatoryTitle + " " + modal.title.getText());
        assertFalse(modal.finishButton.isEnabled());
        ((MultiCorrectOptionView) modal.optionsModal.getChildAt(0)).optionContainer.performClick();
        ((MultiCorrectOptionView) modal.optionsModal.getChildAt(2)).optionContainer.performClick();
        // Checking x (index 0) and z (index 2) enables the finish button.
        assertTrue(modal.finishButton.isEnabled());
        modal.finishButton.performClick();

        assertEquals("Thanks!", modal.title.getText().toString());
        // On the thank-you screen the progress bar is hidden.
        assertEquals(View.GONE, modal.progressBar.getVisibility());
        List<JSONObject> responses = backend.eventsNamed(StudyModal.RESPONSE_EVENT);
        // Responses reach the backend off the main thread. This polls at most 250 times at 20 ms,
        // about 5 seconds, until both events arrive.
        for (int i = 0; i < 250 && responses.size() < 2; i++) {
            Thread.sleep(20);
            responses = backend.eventsNamed(StudyModal.RESPONSE_EVENT);
        }
        backend.stop();
        assertEquals(2, responses.size());
        // Joining both property sets lets the checks pass whichever event arrives first. q1's
        // answer is ["bad"] because child 1 was clicked, and q2's is ["x","z"].
        String sent = responses.get(0).getJSONObject("properties").toString() + responses.get(1).getJSONObject("properties");
        assertTrue(sent, sent.contains("\"questionId\":\"q1\"") && sent.contains("[\"bad\"]"));
        assertTrue(sent, sent.contains("\"questionId\":\"q2\"") && sent.contains("[\"x\",\"z\"]"));

        // Moving the clock forward by THANK_YOU_MS runs the delayed close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(StudyModal.THANK_YOU_MS));
        assertFalse(modal.isShowing());
        assertFalse(Plotline.getInstance().getStudyShown());
    }
}
