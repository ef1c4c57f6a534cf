/*
 * Holds app and device description strings as a mutable bean whose public fields are also
 * reachable through getters and setters; the constructor gives each field a non-null default.
 */
package so.plotline.insights.Models;

public class DeviceInfo {
    public String appVersion;
    public String androidVersion;
    public String sdkVersion;
    public String deviceModel;
    public String deviceManufacturer;
    public String platform;
    /**
     * The version code is kept as a String, so callers must convert any numeric build code
     * themselves.
     */
    public String appVersionCode;

    public DeviceInfo() {
        appVersion = "";
        // Defaults to "0" rather than empty, so readers still see a number-like value before it is
        // set.
        appVersionCode = "0";
        androidVersion = "";
        // Fixed at construction; sdkVersion and platform have getters but no setters, so only
        // direct field writes change them.
        sdkVersion = "5.3.5";
        deviceModel = "";
        deviceManufacturer = "";
        platform = "Android";
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getAndroidVersion() {
        return androidVersion;
    }

    public void setAndroidVersion(String androidVersion) {
        this.androidVersion = androidVersion;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public String getPlatform() {
        return platform;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getDeviceManufacturer() {
        return deviceManufacturer;
    }

    public void setDeviceManufacturer(String deviceManufacturer) {
        this.deviceManufacturer = deviceManufacturer;
    }

    public String getAppVersionCode() {
        return appVersionCode;
    }

    public void setAppVersionCode(String appVersionCode) {
        this.appVersionCode = appVersionCode;
    }

}
