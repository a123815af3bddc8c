/*
 * Theme entry from the metadata; ActionBarBgColor must suit Color.parseColor.
 */
package com.appyet.metadata;

public class MetadataTheme {
    public String ActionBarBgColor;
    public boolean IsDarkTheme;
}
