/*
 * Answers feature-flag queries by reading each flag's saved JSON from PrefsStore under the flag
 * identifier and parsing it into a FeatureFlag on every call, with nothing cached. The static
 * helpers go through the Plotline singleton's store and return false or null while that store is
 * absent. The instance methods turn any parse failure into the same false or null answer, so
 * callers never see an exception.
 */
package so.plotline.insights.Models;

import android.content.Context;

import org.json.JSONObject;

import so.plotline.insights.Database.PrefsStore;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Plotline;

public class FeatureFlagStore {
    public Context context;

    public FeatureFlagStore(Context context) {
        // Keeps the application context rather than the caller's context, so the store does not
        // hold on to a shorter-lived context.
        this.context = context.getApplicationContext();
    }

    /**
     * Returns false, not null, when no store exists yet; getVariant and getPayload return null in
     * that case.
     */
    public static Boolean isFeatureEnabled(String identifier) {
        FeatureFlagStore store = Plotline.getInstance().getFeatureFlagStore();
        if (store == null) {
            return false;
        }
        return store.isEnabled(identifier);
    }


    public static String getVariant(String identifier) {
        FeatureFlagStore store = Plotline.getInstance().getFeatureFlagStore();
        if (store == null) {
            return null;
        }
        return store.variantOf(identifier);
    }

    public static String getPayload(String identifier) {
        FeatureFlagStore store = Plotline.getInstance().getFeatureFlagStore();
        if (store == null) {
            return null;
        }
        return store.payloadOf(identifier);
    }


    public Boolean isEnabled(String identifier) {
        try {
            // A missing entry falls back to "{}", which parses to a flag with inTargetGroup false,
            // so unknown identifiers read as disabled.
            String savedFeatureFlag = PrefsStore.getString(context, identifier, "{}");
            FeatureFlag featureFlag = new FeatureFlag(new JSONObject(savedFeatureFlag));
            return featureFlag.inTargetGroup;
        } catch (Exception ex) {
            DebugHelper.logException(ex);
            return false;
        }
    }

    public String variantOf(String identifier) {
        try {
            String savedFeatureFlag = PrefsStore.getString(context, identifier, "{}");
            FeatureFlag featureFlag = new FeatureFlag(new JSONObject(savedFeatureFlag));
            // The variant is given only for the exact experimentType "multi-variate"; membership
            // in the target group is not checked here, unlike payloadOf.
            if (!featureFlag.experimentType.equals("multi-variate")) {
                return null;
            }
            return featureFlag.variantId;
        } catch (Exception ex) {
            DebugHelper.logException(ex);
            return null;
        }
    }

    public String payloadOf(String identifier) {
        try {
            String savedFeatureFlag = PrefsStore.getString(context, identifier, "{}");
            FeatureFlag featureFlag = new FeatureFlag(new JSONObject(savedFeatureFlag));
            // The payload is withheld (null) for users outside the target group. Inside it, a flag
            // saved without "payload" returns the empty string, not null.
            if (!featureFlag.inTargetGroup) {
                return null;
            }
            return featureFlag.payload;
        } catch (Exception ex) {
            DebugHelper.logException(ex);
            return null;
        }
    }
}
