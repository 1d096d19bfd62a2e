package app.font;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.graphics.fonts.FontStyle;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;

import provider.FontInfo;
import resources.FontResources;

/**
 * Creates typefaces through the Font and FontFamily builders available from API 29.
 */
@TargetApi(Build.VERSION_CODES.Q)
public final class Api29TypefaceCreator extends TypefaceCreator {

    @NonNull
    public static Font findBestFont(@NonNull final FontFamily fontFamily, final int style) {
        // Style bit 0x1 selects bold (weight 700) and 0x2 selects italic; any other bits are
        // ignored.
        final var targetStyle = new FontStyle(
                (style & 0x1) != 0 ? FontStyle.FONT_WEIGHT_BOLD : FontStyle.FONT_WEIGHT_NORMAL,
                (style & 0x2) != 0 ? FontStyle.FONT_SLANT_ITALIC : FontStyle.FONT_SLANT_UPRIGHT);
        // A built FontFamily holds at least one font, so index 0 exists. The comparison is strict,
        // so on a tie the earlier font is kept.
        Font best = fontFamily.getFont(0);
        var bestScore = styleDistance(targetStyle, best.getStyle());
        for (int i = 1; i < fontFamily.getSize(); ++i) {
            final var f = fontFamily.getFont(i);
            final var score = styleDistance(targetStyle, f.getStyle());
            if (score < bestScore) {
                best = f;
                bestScore = score;
            }
        }
        return best;
    }

    /**
     * Counts weight difference in steps of 100, plus 2 for a slant mismatch. Against 700 italic, a
     * 400 upright font scores 3 + 2 = 5 and a 700 upright font scores 2.
     */
    public static int styleDistance(@NonNull final FontStyle s1, @NonNull final FontStyle s2) {
        return Math.abs(s1.getWeight() - s2.getWeight()) / 100 + (s1.getSlant() == s2.getSlant() ? 0 : 2);
    }

    @Override
    public Typeface createFromInputStream(@NonNull final Context context, @NonNull final InputStream is) {
        // This class never reads a raw stream; it always throws here.
        throw new RuntimeException("Do not use this function in API 29 or later.");
    }

    @Override
    public Typeface createFromResources(@NonNull final Context context, @NonNull final Resources resources, final int id,
                                        @Nullable final String path, final int style) {
        try {
            // The weight and slant come from the font resource itself, so path and style are not
            // used.
            final var font = new Font.Builder(resources, id).build();
            final var family = new FontFamily.Builder(font).build();
            return new Typeface.CustomFallbackBuilder(family)
                    .setStyle(font.getStyle()).build();
        } catch (final Exception ignored) {
            return null;
        }
    }

    @Override
    public FontInfo findFromFiles(final int style, final FontInfo[] fileInfo) {
        throw new RuntimeException("Do not use this function in API 29 or later.");
    }

    @Nullable
    @Override
    public Typeface createFromFontFiles(@NonNull final Context context, final FontInfo[] fileInfo, final int style) {
        final var resolver = context.getContentResolver();
        try {
            FontFamily.Builder builder = null;
            for (final var f : fileInfo) {
                // Each descriptor is closed as soon as its font has been built.
                try (final var pfd = resolver.openFileDescriptor(f.uri, "r", null)) {
                    if (pfd == null) {
                        continue;
                    }
                    // The weight and slant from FontInfo replace whatever the file declares.
                    // ttcIndex picks the face inside a collection file.
                    final var font = new Font.Builder(pfd)
                            .setWeight(f.weight)
                            .setSlant(f.italic ? FontStyle.FONT_SLANT_ITALIC : FontStyle.FONT_SLANT_UPRIGHT)
                            .setTtcIndex(f.ttcIndex)
                            .build();
                    // FontFamily.Builder needs a font to be constructed, so the first font that
                    // loads seeds it and the rest are added.
                    if (builder == null) {
                        builder = new FontFamily.Builder(font);
                    } else {
                        builder.addFont(font);
                    }
                } catch (final IOException ignored) {
                }
            }
            // Null when no file could be opened or read.
            if (builder == null) {
                return null;
            }
            // Builder errors, such as two fonts with the same style, reach the outer catch and
            // give null.
            final var family = builder.build();
            // The default style is set to the loaded font closest to the requested style.
            return new Typeface.CustomFallbackBuilder(family)
                    .setStyle(findBestFont(family, style).getStyle()).build();
        } catch (final Exception ignored) {
            return null;
        }
    }

    @Nullable
    @Override
    public Typeface createFromFontInfo(@NonNull final Context context, @NonNull final FontResources.FamilyEntry fontInfo,
                                       @NonNull final Resources resources, final int style) {
        try {
            FontFamily.Builder builder = null;
            for (final var f : fontInfo.entries) {
                try {
                    // The same as createFromFontFiles, but reading resources and applying
                    // variation settings as well.
                    final var font = new Font.Builder(resources, f.resourceId)
                            .setWeight(f.weight)
                            .setSlant(f.italic ? FontStyle.FONT_SLANT_ITALIC : FontStyle.FONT_SLANT_UPRIGHT)
                            .setTtcIndex(f.ttcIndex)
                            .setFontVariationSettings(f.variationSettings)
                            .build();
                    if (builder == null) {
                        builder = new FontFamily.Builder(font);
                    } else {
                        builder.addFont(font);
                    }
                } catch (final IOException ignored) {
                }
            }
            if (builder == null) {
                return null;
            }
            final var family = builder.build();
            return new Typeface.CustomFallbackBuilder(family)
                    .setStyle(findBestFont(family, style).getStyle()).build();
        } catch (final Exception ignored) {
            return null;
        }
    }
}
