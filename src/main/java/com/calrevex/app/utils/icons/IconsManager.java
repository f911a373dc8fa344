/*
 * Builds Google Material icons as IconicsDrawable objects for the UI, each tinted with one of
 * three named colors and sized in dp. Every public getter follows the same chain: create the
 * drawable for the context, pick the glyph, apply the color from resolveColor, then set the size.
 * Adding an icon therefore means copying one getter with a new glyph. The class is abstract and
 * holds no state, so it is used only through its static methods.
 */
package com.calrevex.app.utils.icons;

import android.content.Context;
import android.graphics.Color;

import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

public abstract class IconsManager {
    /**
     * The three tints a caller can ask for; resolveColor turns each one into an ARGB int.
     */
    public enum IconColor {
        ACCENT, WHITE, SECONDARY
    }

    /**
     * The color must not be null, because a switch on a null enum throws NullPointerException.
     * Opaque white serves both for WHITE and as the fallback for any new enum value.
     */
    private static int resolveColor(IconColor color) {
        switch (color) {
            case WHITE:
                return Color.WHITE;
            case ACCENT:
                // Given as #RRGGBB, which parseColor reads as fully opaque; the string is parsed
                // again on every call.
                return Color.parseColor("#FF5722");
            case SECONDARY:
                // The #AARRGGBB form puts alpha first, so this is black at 0x8A out of 0xFF, about
                // 54 percent opacity, for muted icons.
                return Color.parseColor("#8A000000");
            default:
                return Color.WHITE;
        }
    }

    /**
     * The size is in dp, so the pixel size follows screen density; for example, 24 gives 48 px at
     * a density factor of 2.
     */
    public static IconicsDrawable getShareIcon(Context context, int size, IconColor color) {
        return new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_share).color(resolveColor(color)).sizeDp(size);
    }

    public static IconicsDrawable getMailIcon(Context context, int size, IconColor color) {
        return new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_email).color(resolveColor(color)).sizeDp(size);
    }

    public static IconicsDrawable getDeleteIcon(Context context, int size, IconColor color) {
        return new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_delete).color(resolveColor(color)).sizeDp(size);
    }

    public static IconicsDrawable getSpeakerIcon(Context context, int size, IconColor color) {
        return new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_speaker).color(resolveColor(color)).sizeDp(size);
    }

    public static IconicsDrawable getPhoneIcon(Context context, int size, IconColor color) {
        return new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_phone).color(resolveColor(color)).sizeDp(size);
    }

    /**
     * Uses the mail_send glyph, which differs from the email glyph used by getMailIcon.
     */
    public static IconicsDrawable getMessageIcon(Context context, int size, IconColor color) {
        return new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_mail_send).color(resolveColor(color)).sizeDp(size);
    }

    public static IconicsDrawable getVolumeOffIcon(Context context, int size, IconColor color) {
        return new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_volume_off).color(resolveColor(color)).sizeDp(size);
    }

    public static IconicsDrawable getVolumeIcon(Context context, int size, IconColor color) {
        return new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_volume_up).color(resolveColor(color)).sizeDp(size);
    }

    public static IconicsDrawable getMicIcon(Context context, int size, IconColor color) {
        return new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_mic).color(resolveColor(color)).sizeDp(size);
    }

    public static IconicsDrawable getMicOffIcon(Context context, int size, IconColor color) {
        return new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_mic_off).color(resolveColor(color)).sizeDp(size);
    }

    public static IconicsDrawable getCamIcon(Context context, int size, IconColor color) {
        return new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_videocam).color(resolveColor(color)).sizeDp(size);
    }

    public static IconicsDrawable getAttachIcon(Context context, int size, IconColor color) {
        return new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_attachment).color(resolveColor(color)).sizeDp(size);
    }

    /**
     * Draws the camera glyph, while getCamIcon uses videocam.
     */
    public static IconicsDrawable getPhotoIcon(Context context, int size, IconColor color) {
        return new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_camera).color(resolveColor(color)).sizeDp(size);
    }

    public static IconicsDrawable getGeoIcon(Context context, int size, IconColor color) {
        return new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_my_location).color(resolveColor(color)).sizeDp(size);
    }
}
