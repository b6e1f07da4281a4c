package ru.zenvotia.callrecorder.ui;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;

import ru.zenvotia.callrecorder.utils.Logger;

/**
 * Replaces one of Typeface's static typefaces ("DEFAULT", "MONOSPACE", ...) with a font from the
 * assets, so views that use that typeface draw with the app font.
 */
public final class FontsOverride {

    public static void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
        final Typeface regular = Typeface.createFromAsset(context.getAssets(), fontAssetName);
        replaceFont(staticTypefaceFieldName, regular);
    }

    /**
     * A field that can't be written (not found, or the runtime refuses a final field) is only
     * logged, and the system font stays.
     */
    private static void replaceFont(String staticTypefaceFieldName, final Typeface newTypeface) {
        try {
            final Field staticField = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            staticField.setAccessible(true);
            staticField.set(null, newTypeface);
        } catch (NoSuchFieldException e) {
            Logger.e(e.getMessage());
        } catch (IllegalAccessException e) {
            Logger.e(e.getMessage());
        }
    }
}
