/*
 * Tests parsing of story payloads and survey questions from JSON. StoriesData sets hasRequiredData
 * only when both storiesData and storySettings are present. QuestionParser keeps the valid entries
 * in order with defaults such as an empty description, and leaves out an entry whose layout fails
 * to parse as well as a non-object element.
 */
package so.plotline.insights.Models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoryPayloadTest {
    /**
     * The story is written with single quotes, which obj turns into double quotes before parsing.
     */
    static final String STORY = "{'storyId':'s1','thumbnailImg':'t','storyTitle':'T','userFilters':[],"
            + "'slidesData':[{'slideId':'a','duration':5,'slideType':'IMAGE','backgroundUrl':'u',"
            + "'overlayLayout':{},'slideGradient':false}]}";

    static JSONObject obj(String s) throws Exception {
        return new JSONObject(s.replace('\'', '"'));
    }

    @Test
    public void storiesNeedBothTheStoriesAndTheirSettings() throws Exception {
        StoriesData data = new StoriesData(obj("{'storiesData':[" + STORY + "],'storySettings':{'closeButtonUrl':'c'}}"));
        assertTrue(data.hasRequiredData);
        assertEquals("s1", data.stories.get(0).storyId);
        // For this slide data, showOverlay comes out false.
        assertFalse(data.stories.get(0).slides.get(0).showOverlay);
        assertEquals("c", data.settings.closeButtonUrl);
        // A missing storySettings or a missing storiesData each leaves hasRequiredData false.
        assertFalse(new StoriesData(obj("{'storiesData':[" + STORY + "]}")).hasRequiredData);
        assertFalse(new StoriesData(obj("{'storySettings':{}}")).hasRequiredData);
    }

    @Test
    public void questionsWithABrokenLayoutAreLeftOut() throws Exception {
        List<Question> questions = QuestionParser.parseQuestions(new JSONArray(("[{'title':'Q1'},"
                + "{'title':'Q2','layout':{'layoutType':'VIDEO','width':200,'height':100,'loader':{'url':'l.json','size':40}}},"
                + "{'title':'Q3','layout':{'layouts':[{'styles':{'textDecoration':1}}]}}, 7]").replace('\'', '"')));
        assertEquals(2, questions.size());
        assertNull(questions.get(0).layout);
        assertEquals("", questions.get(0).description);
        assertEquals("l.json", questions.get(1).layout.loader.url);
        assertEquals(40, questions.get(1).layout.loader.size);
    }
}
