/*
 * Background colors for striped rows and for normal and abnormal amounts, plus short and long date
 * formats used by the renderers. SimpleDateFormat is not synchronized, so these shared instances
 * need single-threaded use.
 */
package gui;

import java.awt.Color;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Constants used throughout the GUI.    
 */

public interface Constants {
    public static final Color bgRowEven = new Color(255,255,238);
    public static final Color bgRowOdd = new Color(255,255,220);
    public static final Color bgBalanceNormal = new Color(220,255,220);
    public static final Color bgBalanceAbnormal = new Color(255,220,220);
    public static final DateFormat dateShort = new SimpleDateFormat("dd MMM yyyy");
    public static final DateFormat dateLong = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z");
}
