package so.plotline.insights.Models;

/** The carousel of a widget group; sizes in dp, scrollScale a share of the width. */
public class GroupSettings {
    public String groupName = "";
    public String groupId = "";
    public String label = "";
    public Boolean wrap = false;
    public Boolean scrollable = false;
    public Double scrollScale = null;
    public Boolean snapToCard = true;
    public Boolean addTrailingSpace = false;
    public Boolean fullWidthLast = false;
    public double dotWidth = 0;
    public double dotHeight = 0;
    public double spacing = 0;
    public double extra = 0;
    public double extraPadding = 0;
    public double leftInset = 0;
    public double rightInset = 0;
    public double bottomInset = 0;
}
