/*
 * Holds an int action and String content, 0 and null until set.
 */
package quasanix.deviceinfo.events;

import lombok.Getter;
import lombok.Setter;

/**
 * 食物选择事件系统
 */
public class FoodSelectionActivityEvent {

    @Getter
    @Setter
    private int    action;

    @Getter
    @Setter
    private String content;

}
