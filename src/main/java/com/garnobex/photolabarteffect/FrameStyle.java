/*
 * An immutable value; the three-argument constructor delegates to the four-argument one with isNew
 * false, so styles are not marked new unless a caller asks for it.
 */
package com.garnobex.photolabarteffect;

/**
 * One art effect of EditActivity's list: the key the effect server knows it by, its icon and its
 * name, and whether it is marked as new.
 */
public class FrameStyle {

    private final String styleKey;
    private final int iconResId;
    private final String name;
    private final boolean isNew;

    public FrameStyle(String styleKey, int iconResId, String name) {
        this(styleKey, iconResId, name, false);
    }

    public FrameStyle(String styleKey, int iconResId, String name, boolean isNew) {
        this.styleKey = styleKey;
        this.iconResId = iconResId;
        this.name = name;
        this.isNew = isNew;
    }

    public String getStyleKey() {
        return styleKey;
    }

    public int getIconResId() {
        return iconResId;
    }
}
