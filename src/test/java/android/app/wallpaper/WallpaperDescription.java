/*
 * Test-only stand-in for android.app.wallpaper.WallpaperDescription, a class of Android 16 (API 36). Robolectric
 * 4.18.1's ShadowWallpaperManager names it in its method signatures, so on the SDK 35 that the tests run (which
 * lacks the class) the shadow cannot be read and WallpaperManager fails to initialise. Nothing calls it.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
