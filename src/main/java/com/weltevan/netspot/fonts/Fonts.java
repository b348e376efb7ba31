/*
 * Constant font settings: a default typeface name, a fonts folder path, and file names; HELVETICA
 * names the same light file.
 */
package com.weltevan.netspot.fonts;

public class Fonts {

    public static final String DEFAULTTYPEFACE = "MONOSPACE";

    public static final String FONTS_DIRECTORY = "fonts/";

    public static final String HELVETICA_LIGHT = "Helvetica_Light.ttf";

    public static final String HELVETICA = HELVETICA_LIGHT;

}
