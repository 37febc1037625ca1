/*
 * Screen whose whole content is a TouchCircleView built in code rather than an XML layout,
 * followed by a popup ad.
 */
package quasanix.deviceinfo.views.tools.sensortesttoolkit.screentest;

import android.os.Bundle;

import quasanix.deviceinfo.utils.AdUtils;
import quasanix.deviceinfo.views.BaseActivity;
import quasanix.deviceinfo.views.components.TouchCircleView;

public class ScreenTouchCountTest extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(new TouchCircleView(this));
        AdUtils.getInstance().showPopupAds(this);
    }
}
