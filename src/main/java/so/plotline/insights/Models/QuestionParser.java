package so.plotline.insights.Models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuestionParser {
    /**
     * Keeps the order of the array. Entries that are not objects, and questions whose layout does
     * not parse, are left out, so a study whose questions all fail shows nothing.
     */
    public static List<Question> parseQuestions(JSONArray questions) {
        List<Question> list = new ArrayList<>();
        if (questions == null) return list;
        for (int i = 0; i < questions.length(); i++) {
            JSONObject jQuestion = questions.optJSONObject(i);
            if (jQuestion == null) continue;
            Question question = new Question(jQuestion);
            if (question.layout != null && !question.layout.isValid) continue;
            list.add(question);
        }
        return list;
    }
}
