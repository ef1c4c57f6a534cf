package so.plotline.insights.Models;

/** The carousel settings and background of an element whose widgets are shown as one group. */
public class GroupableWidget {
    public GroupSettings settings;
    public String bgColor = "";

    public boolean valid() {
        return settings != null;
    }
}
