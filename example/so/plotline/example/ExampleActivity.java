package so.plotline.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

import org.json.JSONObject;

import so.plotline.insights.Plotline;

/** The example host: one screen that starts the library and tracks an event from a button. */
public class ExampleActivity extends Activity {
    public static String endpoint;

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
    }
}
