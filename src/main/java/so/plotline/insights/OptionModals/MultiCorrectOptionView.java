/*
 * A multiple-choice option row that toggles between selected and unselected when its container is
 * tapped or its check box changes. The row is inflated from a layout and styled with colors from
 * ColorUtils. It can show an image loaded with Glide, and in that case the check box is hidden.
 * setIsSelected stores the state, restyles the row and notifies the OptionChangeListener, and both
 * click handlers go through it.
 */
package so.plotline.insights.OptionModals;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import so.plotline.insights.FlowViews.DimenUtils;
import so.plotline.insights.Helpers.ColorUtils;
import so.plotline.insights.Helpers.ViewStyler;
import so.plotline.insights.Modal.OptionsModal;
import so.plotline.insights.R;

public class MultiCorrectOptionView extends LinearLayout {

  /**
   * A boxed Boolean that the container's toggle unboxes, so it must never be set to null.
   */
  public Boolean selected = false;
  public Boolean hasIcon = false;
  public String optionId;

  public LinearLayout optionContainer;
  public CheckBox checkBox;
  public ImageView optionImage;
  public TextView optionText;
  public OptionsModal.OptionChangeListener optionChangeListener;

  public MultiCorrectOptionView(final Context context, final String optionId, String optionTxt,
                                String imageLink, int imageHeight, OptionsModal.OptionChangeListener listener) {
    super(context);
    this.optionId = optionId;
    this.optionChangeListener = listener;
    // Inflating with this view as the root adds the layout's children to this row, so the
    // findViewById calls below search them.
    LayoutInflater.from(getContext()).inflate(R.layout.plotline_multi_correct_option_layout, this);

    // An empty imageLink means no image; a null link would throw here.
    hasIcon = !(imageLink.isEmpty());

    checkBox = findViewById(R.id.checkbox);
    optionImage = findViewById(R.id.option_image);
    optionText = findViewById(R.id.option_text);
    optionContainer = findViewById(R.id.ll_option);

    optionText.setText(optionTxt);

    if (optionContainer != null) {
      // The first border uses the option text color; setIsSelected below replaces this background
      // with the border-color version.
      int borderColor = ColorUtils.resolveColor(getContext(), ColorUtils.optionTextColor, R.color.plotline_option_text);
      int bkgColor = ColorUtils.resolveColor(getContext(), ColorUtils.optionBackgroundColor, R.color.plotline_option_background);
      int borderRadius = ColorUtils.optionStyle.borderRadius;
      optionContainer.setBackground(ColorUtils.getStrokeFillDrawable(getContext(), R.drawable.plotline_optionbg, borderColor, 1, bkgColor, borderRadius));
    }

    int textColor = ColorUtils.resolveColor(getContext(), ColorUtils.optionTextColor, R.color.plotline_option_text);
    ViewStyler.applyTextStyle(optionText, optionTxt, textColor, "TEXT_TYPE_OPTION_TEXT");

    if (hasIcon) {
      // The image height arrives in dp and is converted to pixels for both the Glide size and the
      // layout params.
      int optionImageHeight = (int) DimenUtils.dpToPx(imageHeight);
      int borderRadiusConv = (int) DimenUtils.dpToPx(2.0F);

      // The width follows the image while the height is fixed, and centerInside keeps the aspect
      // ratio without cropping.
      RequestOptions requestOptions = new RequestOptions()
              .override(Target.SIZE_ORIGINAL, optionImageHeight)
              .centerInside();
      RoundedCorners roundedCorners = new RoundedCorners(borderRadiusConv);

      Glide.with(context)
              .load(imageLink)
              .apply(requestOptions)
              .transform(roundedCorners)
              .into(optionImage);
      // The ImageView's height matches the pixel height Glide was asked for.
      optionImage.getLayoutParams().height = optionImageHeight;
      checkBox.setVisibility(GONE);
    } else {
      optionImage.setVisibility(GONE);
    }

    // The listener is already stored, so this first unselected styling also calls onOptionChanged
    // once during construction.
    setIsSelected(selected);

    optionContainer.setOnClickListener(v -> setIsSelected(!selected));
    // setChecked inside setIsSelected fires this listener when the value changes, which re-enters
    // setIsSelected with the same value; the nested setChecked then changes nothing, so the chain
    // stops.
    checkBox.setOnCheckedChangeListener((v, isChecked) -> setIsSelected(isChecked));
    ViewStyler.applyOptionSpacing(optionContainer, false);
  }

  public boolean isSelected() {
    return selected;
  }

  public void setIsSelected(Boolean isSelected) {
    selected = isSelected;

    int normTextColor = ColorUtils.resolveColor(getContext(), ColorUtils.optionTextColor, R.color.plotline_option_text);
    int normBorderColor = ColorUtils.resolveColor(getContext(), ColorUtils.optionBorderColor, R.color.plotline_option_border);
    int normBkgColor = ColorUtils.resolveColor(getContext(), ColorUtils.optionBackgroundColor, R.color.plotline_option_background);
    // The selected colors come from optionStyle, with the background and text color resources as
    // fallbacks.
    int selectBkgColor = ColorUtils.resolveColor(getContext(), ColorUtils.optionStyle.selectedBackgroundColor, R.color.plotline_option_background);
    int selectBorderColor = ColorUtils.resolveColor(getContext(), ColorUtils.optionStyle.selectedBorderColor, R.color.plotline_option_text);
    int selectCornerRadius = ColorUtils.optionStyle.borderRadius;

    if (isSelected) {
      checkBox.setChecked(true);
      optionContainer.setBackground(ColorUtils.getStrokeFillDrawable(getContext(), R.drawable.plotline_optionbgselected, selectBorderColor, 1, selectBkgColor, selectCornerRadius));

      ColorUtils.setCheckBoxTint(checkBox, normTextColor);
    } else {
      checkBox.setChecked(false);
      optionText.setTextColor(normTextColor);
      optionContainer.setBackground(ColorUtils.getStrokeFillDrawable(getContext(), R.drawable.plotline_optionbg, normBorderColor, 1, normBkgColor, selectCornerRadius));

      ColorUtils.setCheckBoxTint(checkBox, normTextColor);
    }
    // Runs on every state write, including a write that keeps the same value.
    if (optionChangeListener != null) optionChangeListener.onOptionChanged();
  }

  public String getOptionId() {
    return optionId;
  }
}
