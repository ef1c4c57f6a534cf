package so.plotline.insights.FlowViews.Carousel;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import so.plotline.insights.FlowViews.DimenUtils;
import so.plotline.insights.Models.GroupSettings;

/**
 * A horizontal pager of a widget group's cards, settings.spacing dp apart, that settles on a card
 * when snapToCard is on. With a copy of the last card before the first and of the first after the
 * last (wrap), landing on a copy jumps to the card it copies. The card shown is reported by its
 * index, once each time it changes; the size listener runs after the first layout.
 */
public class CarouselView extends HorizontalScrollView {
    public interface CardShownListener {
        void onCardShown(int position);
    }

    public final int cardCount;
    public final boolean wrapped;
    public final boolean snapToCard;
    /** Width of one card plus the gap, in px. */
    public final int stepPx;
    public final CardShownListener cardShownListener;
    public final LinearLayout row;
    public int shownPosition = -1;
    public boolean flung = false;

    public CarouselView(Context context, List<View> cards, View firstCopy, View lastCopy, GroupSettings settings,
                        int cardHeightPx, int cardWidthPx, double minStepScale,
                        CardShownListener cardShownListener, Runnable sizeListener) {
        super(context);
        this.cardCount = cards.size();
        this.wrapped = firstCopy != null && lastCopy != null;
        this.snapToCard = !Boolean.FALSE.equals(settings.snapToCard);
        this.cardShownListener = cardShownListener;
        int gap = (int) DimenUtils.dpToPx((float) settings.spacing);
        this.stepPx = cardWidthPx + gap;
        setHorizontalScrollBarEnabled(false);

        List<View> all = new ArrayList<>();
        if (wrapped) all.add(firstCopy);
        all.addAll(cards);
        if (wrapped) all.add(lastCopy);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < all.size(); i++) {
            View card = all.get(i);
            if (card.getParent() instanceof ViewGroup) ((ViewGroup) card.getParent()).removeView(card);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(cardWidthPx, cardHeightPx);
            params.leftMargin = i == 0 ? 0 : gap;
            row.addView(card, params);
        }
        addView(row);
        post(() -> {
            if (wrapped) scrollTo(stepPx, 0);
            reportShown();
            if (sizeListener != null) sizeListener.run();
        });
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        reportShown();
    }

    public void reportShown() {
        if (cardCount == 0 || stepPx <= 0) return;
        int index = Math.round(getScrollX() / (float) stepPx);
        int position = wrapped ? index - 1 : index;
        if (wrapped && position < 0) {
            scrollTo(stepPx * cardCount, 0);
            return;
        }
        if (wrapped && position >= cardCount) {
            scrollTo(stepPx, 0);
            return;
        }
        position = Math.max(0, Math.min(cardCount - 1, position));
        if (position == shownPosition) return;
        shownPosition = position;
        if (cardShownListener != null) cardShownListener.onCardShown(position);
    }

    @Override
    public void fling(int velocityX) {
        if (!snapToCard) {
            super.fling(velocityX);
            return;
        }
        flung = true;
        int index = Math.round(getScrollX() / (float) stepPx) + Integer.signum(velocityX);
        smoothScrollTo(index * stepPx, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) flung = false;
        boolean handled = super.onTouchEvent(event);
        int action = event.getActionMasked();
        if (snapToCard && !flung && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            smoothScrollTo(Math.round(getScrollX() / (float) stepPx) * stepPx, 0);
        }
        return handled;
    }

    /** Lets go of the cards, so they can be shown again elsewhere. */
    public void release() {
        row.removeAllViews();
        removeAllViews();
    }
}
