/*
 * Holds an int action and String content, 0 and null until set.
 */
package quasanix.deviceinfo.events;

import lombok.Getter;
import lombok.Setter;

/**
 * 回复列表事件系统
 */
public class ReplyFragmentEvent {

    @Getter
    @Setter
    private int    action;

    @Getter
    @Setter
    private String content;

}
