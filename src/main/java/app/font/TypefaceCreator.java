package app.font;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;

import provider.FontInfo;
import resources.FontResources;

/**
 * Creates typefaces from various sources. Subclasses provide the platform-specific
 * implementations.
 */
public class TypefaceCreator {

    public TypefaceCreator() {
        new ConcurrentHashMap<>();
    }

    /**
     * This interface is dedicated to making choices for both file information and font
     * descriptors.
     *
     * @param <T> the type of the object
     */
    public interface StyleAccessor<T> {
        /**
         * Determines whether the object instance passed as argument is an italic font.
         *
         * @param t a file or font instance
         * @return true if the font style is italic, false otherwise
         */
        boolean isItalic(@NonNull T t);

        /**
         * Returns the weight of the font passed as argument.
         *
         * @param t a file or font instance
         * @return the font weight
         */
        int getWeight(@NonNull T t);
    }

    /**
     * Selects the best match from the specified file collection for a specific style.
     *
     * @param candidates the type candidates
     * @param style      the typeface style
     * @return the file selected or null if the collection is empty
     */
    @Nullable
    public static <T> T selectBestMatch(final @NonNull T[] candidates, final int style,
                                              final StyleAccessor<T> accessor) {
        // Assume that "style" is a logical or combination of 0x1 and 0x2.
        final int targetWeight = (style & 0x1) == 0 ? 400 : 700;
        final boolean targetItalic = (style & 0x2) != 0;
        T best = null;
        var bestScore = Integer.MAX_VALUE;
        for (final T t : candidates) {
            // Weight counts twice per unit and an italic mismatch adds only 1, so weight
            // dominates. For a target of 700 italic, 700 upright scores 1 and 600 italic scores
            // 200.
            final var score = 2 * Math.abs(accessor.getWeight(t) - targetWeight)
                                        + (accessor.isItalic(t) == targetItalic ? 0 : 1);
            // The comparison is strict, so ties keep the earliest candidate. An empty array
            // returns null.
            if (best == null || bestScore > score) {
                best = t;
                bestScore = score;
            }
        }
        return best;
    }

    /**
     * Creates a Typeface object from the specified input stream.
     *
     * @param ctx   the context
     * @param is    the stream to be used
     * @return the typeface, null if an error occurred
     */
    @Nullable
    public Typeface createFromInputStream(final @NonNull Context ctx, final InputStream is) {
        // Typeface.createFromFile needs a path, so the stream is copied to a temporary file first.
        final var tmpFile = FontFileUtil.getTempFile(ctx);
        // With no temporary file available, the result is null without reading the stream.
        if (tmpFile == null) {
            return null;
        }
        try {
            if (!FontFileUtil.copyStreamToFile(tmpFile, is)) {
                return null;
            }
            return Typeface.createFromFile(tmpFile.getPath());
        } catch (final RuntimeException ignored) {
            return null;
        } finally {
            // The temporary file is deleted on every path, whether creation succeeded or not.
            tmpFile.delete();
        }
    }

    /**
     * Creates a typeface object from the specified resources, and using the supplied style.
     *
     * @param ctx   the context
     * @param res   the resources to be used
     * @param id    the identifier for the resource
     * @param style the style to be used
     * @return the typeface, null if an error occurred
     */
    @Nullable
    public Typeface createFromResources(final @NonNull Context ctx, final Resources res,
                                        final int id, final @Nullable String path,
                                        final int style) {
        // This base version ignores path and style and loads the whole resource through a
        // temporary file.
        final var tmpFile = FontFileUtil.getTempFile(ctx);
        if (tmpFile == null) {
            return null;
        }
        try {
            if (!FontFileUtil.copyResourceToFile(tmpFile, res, id)) {
                return null;
            }
            return Typeface.createFromFile(tmpFile.getPath());
        } catch (final RuntimeException ignored) {
            return null;
        } finally {
            tmpFile.delete();
        }
    }

    /**
     * Returns the most suitable file according to the specified style.
     *
     * @param style     the style to be used
     * @param fileInfo a list of file information objects to evaluate
     * @return the best match, or null if the array is empty
     */
    @Nullable
    public FontInfo findFromFiles(final int style, final FontInfo[] fileInfo) {
        // Uses the weight and italic scoring of selectBestMatch through FontInfoStyleAccessor.
        return selectBestMatch(fileInfo, style, new FontInfoStyleAccessor());
    }

    /**
     * Gets a Typeface object from the specified resource information, and using the supplied style.
     *
     * @param ctx      the context
     * @param fontInfo the file information collection to be used
     * @param style    the expected style
     * @param res      the resources maybe used
     * @return the typeface, null if an error occurred
     */
    @Nullable
    public Typeface createFromFontInfo(@NonNull final Context ctx, @NonNull final FontResources.FamilyEntry fontInfo,
                                       @NonNull final Resources res, final int style) {
        throw null;
    }

    /**
     * Creates a Typeface object from the specified file information, and using the supplied style.
     *
     * @param ctx      the context
     * @param fileInfo the file information collection to be used
     * @param style    the style to be used
     * @return the typeface, null if an error occurred
     */
    @Nullable
    public Typeface createFromFontFiles(@NonNull final Context ctx, final FontInfo[] fileInfo,
                                        final int style) {
        throw null;
    }
}
