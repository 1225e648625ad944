/*
 * Reports whether the background color resource is pure black, ignoring any alpha.
 */
package com.welnetra.mobile.util;

import com.welnetra.mobile.library.R;

public class ColorHelper {

    public static boolean isBlackMode() {
        String color = ResourceUtils.getResourceString( R.color.backgroundColor, "" );

        // Accepts "#RRGGBB" or "#AARRGGBB"; for example "#FF000000" becomes "000000" and returns
        // true. Any other length, including the empty default, counts as white.
        if ( color.length() == 7 ) {
            color = color.substring( 1 );
        } else if ( color.length() == 9 ) {
            color = color.substring( 3 );
        } else {
            color = "FFFFFF";
        }

        return ( color.equals("000000") );
    }
}
