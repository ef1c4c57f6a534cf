package so.plotline.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;

import org.json.JSONObject;

import so.plotline.insights.Plotline;
import so.plotline.insights.PlotlineWidget;

/**
 * The example host: one screen that starts the library, tracks an event from a button and shows
 * the embedded widget of element "home_banner" below it.
 */
public class ExampleActivity extends Activity {
    public static String endpoint;
    public PlotlineWidget banner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button checkout = new Button(this);
        checkout.setText("Checkout");
        checkout.setOnClickListener(v -> Plotline.track("Checkout"));
        setContentView(checkout);
        Plotline.init(this, "demo-key", "user-42", endpoint);
        try {
            Plotline.identify(new JSONObject().put("plan", "pro"));
        } catch (Exception ignored) {
        }
        banner = new PlotlineWidget(this);
        banner.setElementId("home_banner");
        addContentView(banner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
