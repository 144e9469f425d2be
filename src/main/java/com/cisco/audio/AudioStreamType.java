/*
 * Maps integer codes to audio stream formats, filling a lookup table from every constant when the
 * enum loads.
 */
package com.cisco.audio;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum AudioStreamType {
    
    UNSUPPORTED(0),
    G711A(1),
    G711U(2),
    G729A(3);
    
    private static final Map<Integer, AudioStreamType> lookup = new HashMap<Integer, AudioStreamType>();
    private int _code;
    
    static {
        for (AudioStreamType ast : EnumSet.allOf(AudioStreamType.class))
             lookup.put(ast.getCode(), ast);
     }

    private AudioStreamType(int code) { 
        this._code = code; 
    }

    public int getCode() { return _code; }

    public static AudioStreamType get(int code) { 
         // Returns null for a code no constant holds, such as 4.
         return lookup.get(code); 
    }
}
