/*
 * A plain mutable holder of theme values: video and image paths, title, number and mode.
 */
package com.veldarix.flashblinkcallandsms.callerscreen.model;

public final class ThemeConfig {

    public String videoPath;
    public String title;
    public String number;
    public String imagePath;
    public String mode;

}
