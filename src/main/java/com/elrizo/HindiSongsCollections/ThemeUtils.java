package com.elrizo.HindiSongsCollections;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

//
// Colours and styles read from the theme, for colouring the player controls.
//
final class ThemeUtils
{
    // the colour a theme attribute holds, 0 if it holds none
    static int resolveColor( Context context, int attrId )
    {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed down to the final value.
        if ( !context.getTheme().resolveAttribute( attrId, value, true ) )
            return 0;
        // A colour written directly in the theme.
        if ( value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT )
            return value.data;
        // A reference to a colour resource, read without applying a theme.
        if ( value.resourceId != 0 )
            return context.getResources().getColor( value.resourceId );
        // Any other type gives 0, the same as a missing attribute. Transparent black also reads as
        // 0, so the two cases cannot be told apart.
        return 0;
    }

    // the resource id a theme attribute holds, 0 if unset
    static int getThemeResId( Context context, int attrId )
    {
        // Resolved against the context's current theme.
        TypedArray a = context.obtainStyledAttributes( new int[] { attrId } );
        int resId = a.getResourceId( 0, 0 );
        // The array is not used after it is recycled, so the id is read first.
        a.recycle();
        return resId;
    }

    // a theme made of the given style
    static Resources.Theme getThemeStyle( Context context, int styleResId )
    {
        // A new theme starts empty, so only the attributes this style sets will resolve.
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle( styleResId, true );
        return theme;
    }

    // the primary text colour of the theme, white if it has none
    static int getPrimaryTextColor( Resources.Theme theme )
    {
        TypedArray a = theme.obtainStyledAttributes( new int[] { android.R.attr.textColorPrimary } );
        // White is used when the style sets no primary text colour.
        int color = a.getColor( 0, Color.WHITE );
        a.recycle();
        return color;
    }

    // the secondary text colour of the theme, else fallback
    static int getSecondaryTextColor( Resources.Theme theme, int fallback )
    {
        TypedArray a = theme.obtainStyledAttributes( new int[] { android.R.attr.textColorSecondary } );
        int color = a.getColor( 0, fallback );
        a.recycle();
        return color;
    }
}
