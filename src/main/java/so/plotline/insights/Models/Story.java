/*
 * Parses one story entry into its id, title, images, targeting filters and slide list, and keeps
 * the raw JSON for toString. fromJsonArray builds a list from an array and skips elements that are
 * not objects. validSlideIndex and getSlideImageUrl give bounds-checked access to slides,
 * returning 0 or null instead of throwing.
 */
package so.plotline.insights.Models;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;

public class Story {
    public Story(JSONObject storyData) {
        try {
            // The raw JSON is stored first, so toString reflects the input even when a later
            // required key is missing.
            this.storyData = storyData;
            labels = storyData.optJSONObject("labels");
            // Required keys are read in this order: storyId, thumbnailImg, storyTitle,
            // userFilters, slidesData. The first missing one throws, and every field after it
            // keeps its default.
            storyId = storyData.getString("storyId");
            thumbnailImg = storyData.getString("thumbnailImg");
            storyTitle = storyData.getString("storyTitle");
            backgroundImg = storyData.optString("backgroundImg", backgroundImg);
            userFilters = FilterCondition.listFromJson(storyData.getJSONArray("userFilters"));
            slides = Slide.parseList(storyData.getJSONArray("slidesData"));
            isFavourite = storyData.optBoolean("isFavourite", false);
            // isNull is true both for an absent key and for JSON null, so either case gives a null
            // contentHash rather than the string "null".
            contentHash = storyData.isNull("contentHash") ? null : storyData.optString("contentHash", null);
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
    }

    public String storyId;
    public String thumbnailImg;
    public String backgroundImg = "";
    public String storyTitle = "";
    public List<FilterCondition> userFilters = new ArrayList<>();
    public List<Slide> slides = new ArrayList<>();
    public JSONObject storyData = new JSONObject();
    public boolean isFavourite = false;
    public String contentHash = null;
    public JSONObject labels = null;

    static public List<Story> fromJsonArray(JSONArray array) {
        List<Story> stories = new ArrayList<>();
        for (int i=0; i<array.length(); i++) {
            try {
                JSONObject storyData = array.getJSONObject(i);
                stories.add(new Story(storyData));
            } catch (JSONException ex) {
                DebugHelper.logException(ex);
            }
        }
        return stories;
    }

    /**
     * Any out-of-range request falls back to the first slide; for example, index 5 with 3 slides
     * returns 0. With no slides it also returns 0, which callers must not use as a valid index.
     */
    public int validSlideIndex(int requestedIndex) {
        if(requestedIndex >= 0 && slides != null && requestedIndex < slides.size()) {
            return requestedIndex;
        }else {
            return 0;
        }
    }

    public String getSlideImageUrl(int slideIndex) {
        if (slides == null || slideIndex < 0 || slideIndex >= slides.size()) {
            return null;
        }

        Slide slide = slides.get(slideIndex);
        // Only "IMAGE" slides with a non-empty backgroundUrl give a URL; other slide types or
        // blank URLs give null.
        if (slide != null && "IMAGE".equals(slide.slideType) && slide.backgroundUrl != null && !slide.backgroundUrl.isEmpty()) {
            return slide.backgroundUrl;
        }
        return null;
    }

    @NonNull
    @Override
    public String toString() {
        return storyData.toString();
    }
}
