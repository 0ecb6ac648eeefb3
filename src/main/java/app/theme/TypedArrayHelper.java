package app.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.TintTypedArray;

import com.google.android.material.resources.TextAppearance;

public class TypedArrayHelper {

    /**
     * The resource ID is tried through AppCompatResources first. The TypedArray's own lookup is the fallback
     * when the attribute is unset, holds no resource ID (0), or that call returns null.
     */
    public static ColorStateList getColorStateList(Context context, TypedArray typedArray, int index) {
        ColorStateList inflate;
        if (typedArray.hasValue(index)) {
            int resourceId = typedArray.getResourceId(index, 0);
            if (resourceId != 0 && (inflate = AppCompatResources.getColorStateList(context, resourceId)) != null) {
                return inflate;
            }
        }
        return typedArray.getColorStateList(index);
    }

    /**
     * Same lookup order as getColorStateList, read through TintTypedArray instead of a TypedArray.
     */
    public static ColorStateList getColorStateListCompat(Context context, TintTypedArray typedArray, int index) {
        ColorStateList inflate;
        if (typedArray.hasValue(index)) {
            int resourceId = typedArray.getResourceId(index, 0);
            if (resourceId != 0 && (inflate = AppCompatResources.getColorStateList(context, resourceId)) != null) {
                return inflate;
            }
        }
        return typedArray.getColorStateList(index);
    }

    public static int getDimensionPixelSize(Context context, TypedArray typedArray, int index, int defaultValue) {
        TypedValue typedValue = new TypedValue();
        // TypedValue.TYPE_ATTRIBUTE means the value points at a theme attribute. It
        // is resolved against the context theme, and the temporary array is recycled once read.
        if (typedArray.getValue(index, typedValue) && typedValue.type == TypedValue.TYPE_ATTRIBUTE) {
            TypedArray attributeResolutionStack = context.getTheme().obtainStyledAttributes(new int[]{typedValue.data});
            defaultValue = attributeResolutionStack.getDimensionPixelSize(0, defaultValue);
            attributeResolutionStack.recycle();
        } else {
            defaultValue = typedArray.getDimensionPixelSize(index, defaultValue);
        }
        return defaultValue;
    }

    public static Drawable getDrawable(Context context, TypedArray typedArray, int index) {
        Drawable inflate;
        if (typedArray.hasValue(index)) {
            int resourceId = typedArray.getResourceId(index, 0);
            if (resourceId != 0 && (inflate = AppCompatResources.getDrawable(context, resourceId)) != null) {
                return inflate;
            }
        }
        return typedArray.getDrawable(index);
    }

    /**
     * Returns the index itself, not a value, when the attribute is set; otherwise fallbackIndex.
     */
    static int getIndexOrDefault(TypedArray typedArray, int index, int fallbackIndex) {
        if (typedArray.hasValue(index)) {
            return index;
        }
        return fallbackIndex;
    }

    /**
     * Returns null when the attribute is unset or holds no resource reference.
     */
    public static TextAppearance getTextAppearance(Context context, TypedArray typedArray, int index) {
        if (typedArray.hasValue(index)) {
            int resourceId = typedArray.getResourceId(index, 0);
            if (resourceId != 0) {
                return new TextAppearance(context, resourceId);
            }
        }
        return null;
    }

    public static boolean isLargeFontScale(Context context) {
        // The thresholds are inclusive: a scale of exactly 1.3 counts as large, and exactly 2.0 as
        // extra large.
        return context.getResources().getConfiguration().fontScale >= 1.3f;
    }

    public static boolean isExtraLargeFontScale(Context context) {
        return context.getResources().getConfiguration().fontScale >= 2.0f;
    }
}
