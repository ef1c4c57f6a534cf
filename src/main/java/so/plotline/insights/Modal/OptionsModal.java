package so.plotline.insights.Modal;

import android.content.Context;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.Models.Question;
import so.plotline.insights.OptionModals.MultiCorrectOptionView;
import so.plotline.insights.OptionModals.SingleCorrectOptionView;

/**
 * The option rows of one question: checkbox rows for a multi-choice question, whose selection is
 * read when the answer is submitted, and radio rows for any other, where a pick is the answer.
 */
public class OptionsModal extends LinearLayout {

    /** Called on every change of a checkbox row, so the modal can re-read the selection. */
    public interface OptionChangeListener {
        void onOptionChanged();
    }

    public final List<MultiCorrectOptionView> multiRows = new ArrayList<>();

    public OptionsModal(Context context, Question question, SingleCorrectOptionView.OptionClickListener onPick,
                        OptionChangeListener onChange) {
        super(context);
        setOrientation(VERTICAL);
        boolean multi = Question.TYPE_MULTI.equals(question.type);
        for (Question.Option option : question.options) {
            LinearLayout row;
            if (multi) {
                MultiCorrectOptionView multiRow = new MultiCorrectOptionView(context, option.optionId, option.text,
                        option.imageUrl, option.imageHeight, onChange);
                multiRows.add(multiRow);
                row = multiRow;
            } else {
                row = new SingleCorrectOptionView(context, option.optionId, option.text, option.imageUrl,
                        option.imageHeight, onPick);
            }
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    /** The ids of the checked rows, in the order shown. */
    public List<String> getSelectedOptionIds() {
        List<String> ids = new ArrayList<>();
        for (MultiCorrectOptionView row : multiRows) {
            if (row.isSelected()) ids.add(row.getOptionId());
        }
        return ids;
    }
}
