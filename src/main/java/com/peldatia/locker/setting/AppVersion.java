/*
 * Version-check result that Jackson fills through setters, ignoring unknown JSON fields.
 * needUpdate is false when the JSON leaves it out.
 */
package com.peldatia.locker.setting;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AppVersion {
    private String version;
    private String installUrl;
    private String memo;
    private boolean needUpdate = false;

    public void setVersion(String version) {
        this.version = version;
    }

    public void setInstallUrl(String installUrl) {
        this.installUrl = installUrl;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public void setNeedUpdate(boolean needUpdate) {
        this.needUpdate = needUpdate;
    }

    public String getInstallUrl() {
        return installUrl;
    }

    public String getMemo() {
        return memo;
    }

    public boolean isNeedUpdate() {
        return needUpdate;
    }

    public String getVersion() {
        return version;
    }
}
