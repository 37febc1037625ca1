// Stand-in for com.nightonke:jellytogglebutton's State (library not served by the registry).
package com.nightonke.jellytogglebutton;

public enum State {
    LEFT, LEFT_TO_RIGHT, RIGHT, RIGHT_TO_LEFT
}
