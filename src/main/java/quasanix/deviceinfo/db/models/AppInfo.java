package quasanix.deviceinfo.db.models;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

import quasanix.deviceinfo.views.components.SeriDrawable;

/**
 * One installed package, filled by AppUtils.getAppInfos and passed to AppDetailsActivity as the
 * Serializable extra "appInfo".
 */
@Getter
@Setter
public class AppInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String packageName;
    private SeriDrawable icon;
    private String label;
    private long firstInstallTime;
    private int[] gids;
    private boolean apex;
    private long lastUpdateTime;
    private String[] requestedPermissions;
    private String sharedUserId;
    private int versionCode;
    private String versionName;
}
