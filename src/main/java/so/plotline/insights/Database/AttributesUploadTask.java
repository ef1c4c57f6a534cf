/*
 * Saves a batch of user attributes to the local database and reports them to the backend, in the
 * background. The constructor prepares the input and notifies observers at once. doInBackground
 * then does one of two things. Before initialization, it parks the attributes. Otherwise, it
 * registers attribute names not yet known, upserts each key through AttributeDao and emits a
 * $identify event. That event is sent at once through EventSender when any key is a realtime
 * attribute. If not, it is queued on EventTaskQueue with all keys or with only the
 * stored-attribute keys, depending on the metric events type.
 */
package so.plotline.insights.Database;

import android.os.AsyncTask;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.Analytics;
import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.CustomEvent;
import so.plotline.insights.Network.ApiClient;
import so.plotline.insights.Network.EventSender;
import so.plotline.insights.Network.ResponseCallback;
import so.plotline.insights.Plotline;
import so.plotline.insights.Tasks.EventTaskQueue;
import so.plotline.insights.Tasks.TaskExecutor;

public class AttributesUploadTask extends AsyncTask<Void, Void, Void> {
    /**
     * Prepared copy of the constructor input; doInBackground may add default device fields to it
     * when it arrives empty.
     */
    public final JSONObject attributes;

    public AttributesUploadTask(JSONObject props) {
        attributes = Analytics.prepareAttributes(props);
        // Observers receive the raw props, not the prepared object, and are notified on the
        // calling thread when the task is constructed.
        AttributeObserver.notifyAttributes(props);
    }

    @Override
    public Void doInBackground(Void... params) {
        // Before initialization nothing is written or sent; the prepared attributes go to
        // Plotline's pre-init store and the task ends.
        if (!Plotline.getInstance().getInitialized()) {
            Plotline.getInstance().addPreInitAttributes(attributes);
            return null;
        }

        Plotline plotline = Plotline.getInstance();

        if (attributes != null) {
            // An empty object is filled with the default device, app, locale and user id fields,
            // so an empty call still produces a full $identify payload.
            if (attributes.length() == 0) {
                try {
                    attributes.put("os", plotline.getDefaultAttributes().getPlatform());
                    attributes.put("deviceModel", plotline.getDefaultAttributes().getDeviceModel());
                    attributes.put("deviceManufacturer", plotline.getDefaultAttributes().getDeviceManufacturer());
                    attributes.put("appVersionCode", plotline.getDefaultAttributes().getAppVersionCode());
                    attributes.put("appVersion", plotline.getDefaultAttributes().getAppVersion());
                    attributes.put("androidVersion", plotline.getDefaultAttributes().getAndroidVersion());
                    attributes.put("sdkVersion", plotline.getDefaultAttributes().getSdkVersion());
                    attributes.put("locale", plotline.getsLocale());
                    attributes.put("userId", plotline.getIdentityManager().getUserId());
                } catch (JSONException e) {
                    DebugHelper.logException(e);
                }
            }
        }

        // Collects only the keys Plotline does not already list in getAttributes, e.g. known {os}
        // and input {os, plan} gives [plan].
        JSONArray newAttributes = new JSONArray();
        Iterator<String> attributeNames = attributes.keys();
        while(attributeNames.hasNext()) {
            String attr = attributeNames.next();
            if (!plotline.getAttributes().contains(attr)) {
                newAttributes.put(attr);
            }
        }

        // Name registration happens before the database check, so it still runs when no database
        // is available.
        if(plotline.shouldRegisterAttributesEvents()) {
            if(newAttributes.length() > 0) {
                ApiClient.registerAttributes(newAttributes);
            }
        }

        if(plotline.getDb() == null) return null;

        try {
            AttributeDao attributeDao = plotline.getDb().getAttributeDao();
            Iterator<String> keysToSave = attributes.keys();
            while (keysToSave.hasNext()) {
                // The try sits inside the loop, so a JSONException on one key is logged and the
                // remaining keys are still saved.
                try {
                    String attributeKey = keysToSave.next();
                    Attribute attribute = attributeDao.findByKey(attributeKey);

                    if(attribute == null) {
                        attribute = new Attribute();
                        attribute.key = attributeKey;
                        attribute.value = Analytics.getValue(attributes, attributeKey);
                        attributeDao.insert(attribute);
                    } else {
                        attributeDao.update(attributeKey, Analytics.getValue(attributes, attributeKey));
                    }
                } catch (JSONException e) {
                    DebugHelper.logException(e);
                }
            }

            String registerEventsType = Plotline.getInstance().getMetricEventsType();

            // One matching key is enough: with realtime {plan} and attributes {plan, age}, the
            // loop stops at plan and the whole object, age included, is sent immediately.
            Set<String> realtimeAttrList = Plotline.getInstance().getRealtimeAttributes();
            boolean isRealtimeUpdate = false;
            if (realtimeAttrList != null && !realtimeAttrList.isEmpty()) {
                Iterator<String> keys = attributes.keys();
                while (keys.hasNext() && !isRealtimeUpdate) {
                    if (realtimeAttrList.contains(keys.next())) {
                        isRealtimeUpdate = true;
                    }
                }
            }

            if (isRealtimeUpdate) {
                JSONObject event = new JSONObject()
                        .put("eventName", "$identify")
                        .put("properties", attributes);
                // Realtime updates go around EventTaskQueue, and onFailure does nothing, so a
                // failed send is not queued again.
                EventSender.send(new JSONArray().put(event), new ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            // A response without a data object throws and is logged; only a
                            // non-empty updatedWidgets array starts a WidgetUpdateTask.
                            JSONArray updatedWidgets = response.getJSONObject("data").optJSONArray("updatedWidgets");
                            if (updatedWidgets != null && updatedWidgets.length() > 0) {
                                TaskExecutor.execute(new WidgetUpdateTask(updatedWidgets, true, true));
                            }
                        } catch (Exception e) {
                            DebugHelper.logException(e);
                        }
                    }

                    @Override
                    public void onFailure() {
                        // nothing for now
                    }
                });
            } else if (registerEventsType.equals("ALL")) {
                // With type ALL every attribute, including any filled defaults, goes into a queued
                // $identify event.
                DebugHelper.log("Uploading Attributes" + attributes);
                CustomEvent eventRecord = new CustomEvent("$identify", attributes);
                EventTaskQueue.enqueue(eventRecord);
            } else if (registerEventsType.equals("SELECTED") && !Plotline.getInstance().getStoredAttributes().isEmpty()) {
                // registerEventsType is SELECTED
                JSONObject props = new JSONObject();
                // SELECTED keeps only keys in the stored attributes set, e.g. stored {age} and
                // input {plan, age} queue {age}; nothing is queued if no key matches.
                Iterator<String> attributeKeys = attributes.keys();
                while (attributeKeys.hasNext()) {
                    String attrKey = attributeKeys.next();
                    if (Plotline.getInstance().getStoredAttributes().contains(attrKey)) {
                        props.put(attrKey, Analytics.getValue(attributes, attrKey));
                    }
                }
                if(props.length() > 0) {
                    CustomEvent eventRecord = new CustomEvent("$identify", props);
                    EventTaskQueue.enqueue(eventRecord);
                }
            }


        } catch (Exception e) {
            // Any failure in the save or event steps lands here, so rows already written stay
            // written even if the event step fails.
            DebugHelper.logException(e);
        }

        return null;
    }
}
