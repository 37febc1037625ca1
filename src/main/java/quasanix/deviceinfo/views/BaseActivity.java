/*
 * Base of every page: each inflates R.menu.menu as its options menu, and returning true makes that
 * menu shown.
 */
package quasanix.deviceinfo.views;

import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;

import quasanix.deviceinfo.R;

/**
 * 所有页面的基类。选项菜单里带一个默认隐藏的搜索项(R.id.action_search)，需要的页面自行显示。
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }
}
