/*
 * A single-choice option row that shows the selected style when tapped, then reports its option id
 * to an OptionClickListener after a 500 ms delay. Setup follows the multiple-choice row: an
 * inflated layout, ColorUtils styling and an optional Glide image that hides the indicator. The
 * indicator is a TextView whose background is a circle, drawn filled when selected and as an
 * outline otherwise. setState is the only place that restyles it.
 */
package so.plotline.insights.OptionModals;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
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
import so.plotline.insights.R;

public class SingleCorrectOptionView extends LinearLayout {
  public Boolean hasIcon = false;

  public LinearLayout optionContainer;
  /**
   * Named checkBox but a plain TextView; only its background shows the state.
   */
  public TextView checkBox;
  public ImageView optionImage;
  public TextView optionText;

  public interface OptionClickListener {
    public void onOptionClicked(String id);
  }

  public SingleCorrectOptionView(final Context context, final String optionId, String optionTxt,
                                 String imageLink, int imageHeight, final OptionClickListener optionClickListener) {
    super(context);
    LayoutInflater.from(getContext()).inflate(R.layout.plotline_single_correct_option_layout, this);

    // No image is shown when imageLink is empty; this check needs a non-null link.
    hasIcon = !(imageLink.isEmpty());

    checkBox = findViewById(R.id.checkbox);
    optionImage = findViewById(R.id.option_image);
    optionText = findViewById(R.id.option_text);
    optionContainer = findViewById(R.id.ll_option);

    optionText.setText(optionTxt);

    if (optionContainer != null) {
      int borderColor = ColorUtils.resolveColor(getContext(), ColorUtils.optionTextColor, R.color.plotline_option_text);
      int bkgColor = ColorUtils.resolveColor(getContext(), ColorUtils.optionBackgroundColor, R.color.plotline_option_background);
      int borderRadius = ColorUtils.optionStyle.borderRadius;
      optionContainer.setBackground(ColorUtils.getStrokeFillDrawable(getContext(), R.drawable.plotline_optionbg, borderColor, 1, bkgColor, borderRadius));
    }

    int textColor = ColorUtils.resolveColor(getContext(), ColorUtils.optionTextColor, R.color.plotline_option_text);
    ViewStyler.applyTextStyle(optionText, optionTxt, textColor, "TEXT_TYPE_OPTION_TEXT");

    if (hasIcon) {
      int optionImageHeight = (int) DimenUtils.dpToPx(imageHeight);
      int borderRadiusConv = (int) DimenUtils.dpToPx(2.0F);

      // Glide keeps the image's own width and fits it inside the fixed pixel height without
      // cropping.
      RequestOptions requestOptions = new RequestOptions()
              .override(Target.SIZE_ORIGINAL, optionImageHeight)
              .centerInside();
      RoundedCorners roundedCorners = new RoundedCorners(borderRadiusConv);

      Glide.with(context)
              .load(imageLink)
              .apply(requestOptions)
              .transform(roundedCorners)
              .into(optionImage);
      // The ImageView's height matches the pixel height given to Glide.
      optionImage.getLayoutParams().height = optionImageHeight;
      checkBox.setVisibility(GONE);
    } else {
      optionImage.setVisibility(GONE);
    }

    // Any string other than "SELECTED" gives the unselected style, so this sets the starting look.
    setState("UNSELECTED");

    // Nothing here returns the row to UNSELECTED; each tap restyles it as selected and posts its
    // own delayed call.
    optionContainer.setOnClickListener(v -> {
      setState("SELECTED");
      // new Handler() binds to the looper of the thread running the click, which is the main
      // thread, so the listener runs there 500 ms later with the optionId captured at
      // construction.
      Handler handler = new Handler();
      handler.postDelayed(() -> optionClickListener.onOptionClicked(optionId), 500);
    });
    ViewStyler.applyOptionSpacing(optionContainer, false);
  }

  /**
   * Colors are resolved again on every call, so changes to ColorUtils values apply at the next
   * state change.
   */
  public void setState(String state) {
    int normTextColor = ColorUtils.resolveColor(getContext(), ColorUtils.optionTextColor, R.color.plotline_option_text);
    int normBorderColor = ColorUtils.resolveColor(getContext(), ColorUtils.optionBorderColor, R.color.plotline_option_border);
    int normBkgColor = ColorUtils.resolveColor(getContext(), ColorUtils.optionBackgroundColor, R.color.plotline_option_background);
    int selectCornerRadius = ColorUtils.optionStyle.borderRadius;
    int selectBkgColor = ColorUtils.resolveColor(getContext(), ColorUtils.optionStyle.selectedBackgroundColor, R.color.plotline_option_background);
    int selectBorderColor = ColorUtils.resolveColor(getContext(), ColorUtils.optionStyle.selectedBorderColor, R.color.plotline_option_text);

    if (state.equals("SELECTED")) {
      checkBox.setBackground(ColorUtils.getTintedDrawable(getContext(), R.drawable.plotline_circle_filled, normTextColor));
      optionContainer.setBackground(ColorUtils.getStrokeFillDrawable(getContext(), R.drawable.plotline_optionbgselected, selectBorderColor, 1, selectBkgColor, selectCornerRadius));
    } else {
      // Only the unselected branch sets the text color; selecting leaves the text color as it was.
      optionText.setTextColor(normTextColor);
      checkBox.setBackground(ColorUtils.getStrokeDrawable(getContext(), R.drawable.plotline_circle, normTextColor, 1));
      optionContainer.setBackground(ColorUtils.getStrokeFillDrawable(getContext(), R.drawable.plotline_optionbg, normBorderColor, 1, normBkgColor, selectCornerRadius));
    }
  }
}
