package com.elrizo.HindiSongsCollections;

import java.util.Locale;

//
// Formats a position or duration in milliseconds as m:ss, or h:mm:ss from one hour.
//
public final class TimeFormat
{
    private TimeFormat()
    {
    }

    public static String format( int millis )
    {
        // Zero and negative values, such as an unknown duration, show as 0:00.
        if ( millis <= 0 )
        {
            return "0:00";
        }
        // Truncates rather than rounds. For example, 59999 gives 0:59 and 3723000 gives 1:02:03.
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = ( seconds / 60 ) % 60;
        seconds = seconds % 60;
        if ( hours > 0 )
        {
            return String.format( Locale.US, "%d:%02d:%02d", hours, minutes, seconds );
        }
        return String.format( Locale.US, "%d:%02d", minutes, seconds );
    }
}
