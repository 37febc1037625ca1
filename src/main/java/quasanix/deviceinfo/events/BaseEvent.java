/*
 * Same shape: Lombok-generated getter and setter for action and content.
 */
package quasanix.deviceinfo.events;

import lombok.Getter;
import lombok.Setter;

public class BaseEvent {
    @Getter @Setter private int action;
    @Getter @Setter private String content;
}
