// Stand-in for me.kareluo.ui:popmenu's OptionMenu (library not served by the registry): one titled
// entry of a PopupMenuView.
package me.kareluo.ui;

public class OptionMenu {
    private final CharSequence title;

    public OptionMenu(String title) {
        this.title = title;
    }

    public CharSequence getTitle() {
        return title;
    }
}
