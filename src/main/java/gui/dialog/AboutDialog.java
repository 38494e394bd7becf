/*
 * A single application-modal about box, built once when the class loads and reused every time it
 * is shown. showDialog makes the shared instance visible, and the OK button hides it again through
 * an ActionHandler that is given the handler's name.
 */
package gui.dialog;

import gui.ActionHandler;
import gui.Main;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

/*******************************************************************************
This dialog represents the about dialog.
*******************************************************************************/
public class AboutDialog extends JDialog
{
    /**
     * Built during class initialization, so its owner is whatever Main.instance holds at that
     * moment.
     */
    private static final AboutDialog instance = new AboutDialog();
    
    /***************************************************************************
    This method shows the main instance of the dialog.
    
    Note: This dialog is application modal.
    ***************************************************************************/
    public static void showDialog()
    {
        // Because the dialog is modal, this call blocks until OK hides it.
        instance.setVisible(true);
    }
    
    AboutDialog()
    {
        super(Main.instance,true);
        setTitle("About");

        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        
        // REMAINDER ends the row after each component, so the labels stack one per row in a single
        // column.
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.insets = new Insets(40,40,5,40);
        JLabel label1 = new JLabel("Double Entry Accounting Program");
        label1.setFont(label1.getFont().deriveFont(label1.getFont().getSize2D()+6f));
        add(label1,c);

        c.insets = new Insets(0,0,5,0);
        JLabel label2 = new JLabel("Personal Edition");
        label2.setFont(label2.getFont().deriveFont(label2.getFont().getSize2D()+6f));
        add(label2,c);

        c.insets = new Insets(0,0,0,0);
        add(new JLabel("Version 1.0.0 Beta"),c);

        c.insets = new Insets(20,0,50,0);
        JLabel label3 = new JLabel("Copyright 2007 Jordan Ellis");
        label3.setFont(label3.getFont().deriveFont(label3.getFont().getSize2D()+2f));
        add(label3,c);

        c.gridwidth = 1;
        c.insets = new Insets(0,0,5,0);
        
        JButton okButton = new JButton("OK");
        // The handler is named by a string, so this string must keep matching the public method
        // button_OK_Handler.
        okButton.addActionListener(new ActionHandler(this,"button_OK_Handler"));
        add(okButton,c);
        
        // No explicit size is set, so pack fits the dialog to its components.
        pack();
    }
    
    public void button_OK_Handler(ActionEvent a)
    {
        // Hides rather than disposes, so showDialog can show the same instance again.
        setVisible(false);
    }
}
