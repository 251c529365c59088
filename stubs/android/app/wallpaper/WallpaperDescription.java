// Stand-in for an SDK 36 class that Robolectric's WallpaperManager shadow names and SDK 35 lacks.
package android.app.wallpaper;

/**
 * No members, unlike the SDK class; only the type resolves.
 */
public final class WallpaperDescription {
}
