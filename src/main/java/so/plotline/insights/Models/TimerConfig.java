/*
 * Holds a timer's duration, tick interval, auto-start choice, display format and type, parsed from
 * JSON with each absent key keeping its default.
 */
package so.plotline.insights.Models;

import org.json.JSONObject;

public class TimerConfig {

    public long duration = 0;
    public int updateInterval = 1000;
    public boolean autoStart = true;
    public String format = "mm:ss";
    public static String RELATIVE_TIME_TYPE = "RELATIVE_TIME";
    public static String FIXED_TIME_TYPE = "FIXED_TIME";
    public String timerType = RELATIVE_TIME_TYPE;

    public TimerConfig() {
        super();
    }

    public TimerConfig(JSONObject timerData) {
        this.duration = timerData.optLong("duration", duration);
        this.updateInterval = timerData.optInt("updateInterval", updateInterval);
        this.autoStart = timerData.optBoolean("autoStart", autoStart);
        this.format = timerData.optString("format", format);
        // An absent "timerType" gives RELATIVE_TIME_TYPE; a value other than the two constants is
        // kept as given.
        this.timerType = timerData.optString("timerType", RELATIVE_TIME_TYPE);
    }
}
