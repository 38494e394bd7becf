/*
 * A help viewer window that shows HTML pages in a read-only editor pane, loading them as resources
 * located relative to the Manual class. One shared frame is built when the class loads. showIndex
 * and showContents load a page and then make the frame visible, and the Index and Contents buttons
 * reload those same two pages. Clicking a link inside a page opens its target in the same pane
 * through the Linker listener. A page that fails to load is silently ignored, so the user sees no
 * error.
 */
package gui.dialog;

import gui.ActionHandler;
import gui.Main;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import manual.Manual;

/*******************************************************************************
This dialog represents the help viewer dialog.
*******************************************************************************/
public class HelpDialog extends JFrame
{
    /**
     * Reacts only to ACTIVATED events, which are clicks; hover enter and exit events are ignored.
     */
    private static class Linker implements HyperlinkListener
    {
        JEditorPane source = null;
        
        Linker(JEditorPane pane)
        {
            source = pane;
        }
        
        public void hyperlinkUpdate(HyperlinkEvent event)
        {
            if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
            {
                try
                {
                    // Loads the target into the pane the link came from, so following a link
                    // replaces the current page instead of opening a new window.
                    source.setPage(event.getURL());
                }
                catch(IOException e)
                {
                }
            }
        }
    }
    
    private static final HelpDialog instance = new HelpDialog();
    public static void showIndex()
    {
        instance.loadFile("index.html");
        instance.setVisible(true);
    }
    
    public static void showContents()
    {
        instance.loadFile("contents.html");
        instance.setVisible(true);
    }
    
    // Data members.
    JEditorPane pane = new JEditorPane();
    
    HelpDialog()
    {
        // Closing disposes the frame, but the static instance remains, so a later setVisible from
        // showIndex or showContents displays it again.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        
        setTitle("Help for Double Entry Accounting Program");
        setSize(350,400);
        setIconImage(new ImageIcon(Main.class.getResource("icon.png")).getImage());

        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        // Both buttons carry weightx 1.0 in the same row, so they split the width evenly, and
        // weighty 0.0 keeps them at their preferred height.
        c.weightx = 1.0;
        c.weighty = 0.0;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.BOTH;
        JButton indexButton = new JButton("Index");
        indexButton.addActionListener(new ActionHandler(this,"button_Index_Handler"));
        add(indexButton,c);
        c.gridwidth = GridBagConstraints.REMAINDER;
        JButton contentsButton = new JButton("Contents");
        contentsButton.addActionListener(new ActionHandler(this,"button_Contents_Handler"));
        add(contentsButton,c);
        // The scroll pane sits on its own row with weighty 1.0, so it takes all the extra vertical
        // space.
        c.weighty = 1.0;
        add(new JScrollPane(pane),c);
        
        // JEditorPane fires hyperlink events only while it is not editable, so Linker depends on
        // this call.
        pane.setEditable(false);
        pane.addHyperlinkListener(new Linker(pane));
    }
    
    private void loadFile(String name)
    {
        try
        {
            // Resolves name next to the Manual class on the classpath.
            pane.setPage(Manual.class.getResource(name));
        }
        catch (IOException ioe)
        {
        }
    }
    
    public void button_Index_Handler(ActionEvent a)
    {
        loadFile("index.html");
    }
    
    public void button_Contents_Handler(ActionEvent a)
    {
        loadFile("contents.html");
    }
}
