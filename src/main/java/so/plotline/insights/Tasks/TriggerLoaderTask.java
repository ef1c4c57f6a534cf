package so.plotline.insights.Tasks;

import android.app.Activity;
import android.os.AsyncTask;

import so.plotline.insights.AppStateManager;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Plotline;

/**
 * Runs a campaign's show block after the delay that the backend asked for, with the trigger loader
 * on the current activity meanwhile (the block or a dismissal ends the trigger session).
 */
public class TriggerLoaderTask extends AsyncTask<Void, Void, Void> {
    public final Runnable block;
    public final Integer delay;

    public TriggerLoaderTask(Runnable block, Integer delay) {
        this.block = block;
        this.delay = delay;
    }

    @Override
    public void onPreExecute() {
        Activity activity = Plotline.getInstance().getResumedActivity();
        if (activity != null && delay != null && delay > 0) AppStateManager.getInstance().showTriggerLoader(activity);
    }

    @Override
    public Void doInBackground(Void... voids) {
        try {
            if (delay != null && delay > 0) Thread.sleep(delay);
        } catch (InterruptedException e) {
            DebugHelper.logException(e);
        }
        return null;
    }

    @Override
    public void onPostExecute(Void unused) {
        block.run();
    }
}
