package gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Method;

/**
 * Forwards action events to a public method of the given object,
 * looked up by name via reflection.
 */

public class ActionHandler implements ActionListener {
    private Object obj = null;
    private Method method = null;

    public ActionHandler(Object obj, String methodName) {
        this.obj = obj;
        try {
            // Finds only a public method taking one ActionEvent; if there is none, method stays
            // null.
            method = obj.getClass().getMethod(methodName, new Class[] { ActionEvent.class });
        } catch (Exception e) {}
    }

    public void actionPerformed(ActionEvent e) {
        try {
            // Any failure, including a null method or an exception thrown by the handler, is
            // printed.
            method.invoke(obj, new Object[] { e });
        } catch (Exception e2) { e2.printStackTrace(); }
    }
}
