/*
 * Maps each disposition to a fixed integer code; fromCode scans every constant and returns the one
 * whose code matches, or null when none does, as for 4.
 */
package com.dravitia.scrambl3.service.policy;

public enum Disposition
{
    UNKNOWN( 0 ),

    ALLOW( 1 ),

    BLOCK( 2 ),

    ISOLATE( 3 );

    private final int code;

    private Disposition( final int code_ )
    {
        code = code_;
    }

    public static Disposition fromCode( final int code_ )
    {
        final Disposition[] values = Disposition.values();

        for( final Disposition disp : values )
        {
            if( disp.code == code_ )
            {
                return disp;
            }
        }

        return null;
    }
}
