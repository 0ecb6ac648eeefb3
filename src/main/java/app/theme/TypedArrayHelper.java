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
    public static ColorStateList getColorStateList(Context context, TypedArray sharedprefsettings, int i) {
        ColorStateList inflate;
        if (sharedprefsettings.hasValue(i)) {
            int resourceId = sharedprefsettings.getResourceId(i, 0);
            if (resourceId != 0 && (inflate = AppCompatResources.getColorStateList(context, resourceId)) != null) {
                return inflate;
            }
        }
        return sharedprefsettings.getColorStateList(i);
    }

    /**
     * Same lookup order as getColorStateList, read through TintTypedArray instead of a TypedArray.
     */
    public static ColorStateList getColorStateListCompat(Context context, TintTypedArray sharedprefsettings, int i) {
        ColorStateList inflate;
        if (sharedprefsettings.hasValue(i)) {
            int resourceId = sharedprefsettings.getResourceId(i, 0);
            if (resourceId != 0 && (inflate = AppCompatResources.getColorStateList(context, resourceId)) != null) {
                return inflate;
            }
        }
        return sharedprefsettings.getColorStateList(i);
    }

    public static int getDimensionPixelSize(Context context, TypedArray sharedprefsettings, int i, int i2) {
        TypedValue typedValue = new TypedValue();
        // Type 2 is TypedValue.TYPE_ATTRIBUTE, meaning the value points at a theme attribute. It
        // is resolved against the context theme, and the temporary array is recycled once read.
        if (sharedprefsettings.getValue(i, typedValue) && typedValue.type == 2) {
            TypedArray attributeResolutionStack = context.getTheme().obtainStyledAttributes(new int[]{typedValue.data});
            i2 = attributeResolutionStack.getDimensionPixelSize(0, i2);
            attributeResolutionStack.recycle();
        } else {
            i2 = sharedprefsettings.getDimensionPixelSize(i, i2);
        }
        return i2;
    }

    public static Drawable getDrawable(Context context, TypedArray sharedprefsettings, int i) {
        Drawable inflate;
        if (sharedprefsettings.hasValue(i)) {
            int resourceId = sharedprefsettings.getResourceId(i, 0);
            if (resourceId != 0 && (inflate = AppCompatResources.getDrawable(context, resourceId)) != null) {
                return inflate;
            }
        }
        return sharedprefsettings.getDrawable(i);
    }

    /**
     * Returns the index i itself, not a value, when the attribute is set; otherwise i2.
     */
    static int getIndexOrDefault(TypedArray sharedprefsettings, int i, int i2) {
        if (sharedprefsettings.hasValue(i)) {
            return i;
        }
        return i2;
    }

    /**
     * Returns null when the attribute is unset or holds no resource reference.
     */
    public static TextAppearance getFont(Context context, TypedArray sharedprefsettings, int i) {
        if (sharedprefsettings.hasValue(i)) {
            i = sharedprefsettings.getResourceId(i, 0);
            if (i != 0) {
                return new TextAppearance(context, i);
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
