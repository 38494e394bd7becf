/*
 * Checks that leaving through File > Exit and through the window's close box both close the main
 * window and write the properties file, with file.last naming the open database. Before each way
 * of closing, the properties file is deleted, so lastFile passes only if closing writes it again.
 * The second way first restarts the program through Main.main.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import finance.FinancialDatabase;

import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

public class ExitTest {
   @Rule
   public Timeout timeout = Timeout.seconds(60);

   static final File PROPERTIES = new File(Driver.HOME, ".deap/properties.txt");

   @Test
   public void exitAndTheCloseBoxCloseTheWindowAndSaveTheProperties() throws Exception {
      File last = Driver.newFile("last.fdb");
      FinancialDatabase.createNew(last);
      Driver.start("file.last=" + last + "\n");

      PROPERTIES.delete();
      Driver.menu("File", "Exit");
      Driver.waitFor(() -> !Main.instance.isDisplayable());
      // Both sides are compared as canonical paths.
      assertEquals(last.getCanonicalPath(), lastFile());

      Main.main(new String[0]);
      Driver.waitFor(() -> Main.instance.isShowing());
      PROPERTIES.delete();
      Driver.edt(() -> {
         Main.instance.dispatchEvent(new WindowEvent(Main.instance, WindowEvent.WINDOW_CLOSING));
         return null;
      });
      // dispatchEvent handles the closing event synchronously on the event thread, so the window
      // is already gone when Driver.edt returns and no wait is needed.
      assertFalse(Main.instance.isDisplayable());
      assertEquals(last.getCanonicalPath(), lastFile());
   }

   /**
    * Fails at once if no properties file was written, then returns the file.last value it holds.
    */
   private static String lastFile() throws Exception {
      assertTrue(PROPERTIES.exists());
      Properties properties = new Properties();
      try (FileInputStream in = new FileInputStream(PROPERTIES)) {
         properties.load(in);
      }
      return properties.getProperty("file.last");
   }
}
