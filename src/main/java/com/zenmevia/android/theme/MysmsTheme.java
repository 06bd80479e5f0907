package com.zenmevia.android.theme;

/**
 * One theme with its settings as read from ThemePreferences. It is a snapshot: changes go through
 * ThemePreferences, and a theme read earlier does not see them.
 */
public class MysmsTheme {

    private final int id;
    private final String name;
    private final String parent;
    private final int fontSize;
    private final boolean messageListBubble;
    private final boolean messageListBubbleOutline;

    MysmsTheme(int id, String name, String parent, int fontSize, boolean messageListBubble,
            boolean messageListBubbleOutline) {
        this.id = id;
        this.name = name;
        this.parent = parent;
        this.fontSize = fontSize;
        this.messageListBubble = messageListBubble;
        this.messageListBubbleOutline = messageListBubbleOutline;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * "1" for the dark parent style, "0" for the light one.
     */
    public String getParent() {
        return parent;
    }

    public boolean isDark() {
        return ThemePreferences.PARENT_DARK.equals(parent);
    }

    /**
     * 0 small, 1 normal, 2 large, or -1 when none is set (the parent style's size).
     */
    public int getFontSize() {
        return fontSize;
    }

    public boolean isMessageListBubble() {
        return messageListBubble;
    }

    public boolean isMessageListBubbleOutline() {
        return messageListBubbleOutline;
    }
}
