/*
 * Plain data holder describing one app feature: display name, key, group, description, icon and
 * animation resource ids, and the activity class to open for it. Each field is private, starts at
 * null or 0, and is read and written only through its getter and setter pair, with no validation
 * or copying.
 */
package quasanix.deviceinfo.db.models;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 功能详情实体类
 */
public class FunctionDetails {

    // 名称
    private String functionName;
    // 功能标识
    private String functionKey;
    // 功能图标Res
    private int    functionIconRes;
    // 功能动画Res
    private int    functionAnimationRes;
    // 跳转Activity
    private Class<? extends AppCompatActivity>    functionActivity;
    // 功能分组
    private String functionGroup;
    // 功能描述
    private String functionDescribe;

    public String getFunctionName() {
        return functionName;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    public String getFunctionDescribe() {
        return functionDescribe;
    }

    public void setFunctionDescribe(String functionDescribe) {
        this.functionDescribe = functionDescribe;
    }

    /**
     * Resource ids are plain ints with no check; an icon that was never set reads back as 0, which
     * Android never assigns to a real resource.
     */
    public int getFunctionIconRes() {
        return functionIconRes;
    }

    public void setFunctionIconRes(int functionIconRes) {
        this.functionIconRes = functionIconRes;
    }

    public int getFunctionAnimationRes() {
        return functionAnimationRes;
    }

    public void setFunctionAnimationRes(int functionAnimationRes) {
        this.functionAnimationRes = functionAnimationRes;
    }

    /**
     * The bound limits stored values to AppCompatActivity subclasses, so the result can go
     * straight into an Intent constructor; it is null until set.
     */
    public Class<? extends AppCompatActivity> getFunctionActivity() {
        return functionActivity;
    }

    public void setFunctionActivity(Class<? extends AppCompatActivity> functionActivity) {
        this.functionActivity = functionActivity;
    }

    public String getFunctionGroup() {
        return functionGroup;
    }

    public void setFunctionGroup(String functionGroup) {
        this.functionGroup = functionGroup;
    }

    public String getFunctionKey() {
        return functionKey;
    }

    public void setFunctionKey(String functionKey) {
        this.functionKey = functionKey;
    }
}
