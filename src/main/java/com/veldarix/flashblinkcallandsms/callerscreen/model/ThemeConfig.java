package com.veldarix.flashblinkcallandsms.callerscreen.model;

/**
 * Plain holder for theme settings; every field is null until set.
 */
public final class ThemeConfig {

    public String type;
    public String title;
    public String path;
    public String value;
    public String mode;

}
