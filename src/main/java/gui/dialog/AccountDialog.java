package gui.dialog;

import finance.Account;
import finance.AccountType;
import finance.Amount;
import finance.BalanceType;

import gui.ActionHandler;
import gui.Constants;
import gui.Main;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/*******************************************************************************
The dialog represents the account adding and editing dialog.

This dialog may only be accessed through the static interface provided.
This prevents mistakes such as having two instances of this dialog
editing the same account at one time.
*******************************************************************************/
public final class AccountDialog extends JDialog
{
    /**
     * The single instance is built when the class is first initialized, so Main.instance is read
     * as the owner at that moment.
     */
    private static final AccountDialog instance = new AccountDialog();
    
    /***************************************************************************
    Shows the dialog for adding an account.
    
    This variant sets the account type selection to "Asset".
    ***************************************************************************/
    public static void showAdd()
    {
        // This needs an account type named "Asset", because mShowAdd calls getName() on the type
        // it is given.
        instance.mShowAdd(Main.getDB().getAccountType("Asset"));
    }
    
    /***************************************************************************
    Shows the dialog for adding an account.
    
    This variant sets the account type selection to the specified type.
    ***************************************************************************/
    public static void showAdd(AccountType accountType)
    {
        instance.mShowAdd(accountType);
    }
    
    /***************************************************************************
    Shows the dialog for editing an account.
    ***************************************************************************/
    public static void showEdit(Account account)
    {
        instance.mShowEdit(account);
    }
    
    // Component data fields.
    private JTextField textName = new JTextField();
    private JTextField textNumber = new JTextField();
    private JTextField textDate = new JTextField();
    private JTextField textBalance = new JTextField();
    private JTextArea textComments = new JTextArea();
    private JComboBox comboType = new JComboBox();
    
    // Dialog data fields.
    private String validName = null;
    private String validNumber = null;
    private AccountType validType = null;
    private Date validDate = null;
    private Amount validBalance = null;
    /**
     * These hold the checked values only between a successful validateData() and the return from
     * setVisible(true). A failed check sets them all back to null.
     */
    private String validComments = null;
    
    // Edit data fields.
    private Account editAccount = null;
    
    // Flag maintained to indicate if this dialog has been cancelled.
    private boolean cancelled = true;
    
    /**
     * A fixed size is used instead of pack(), so the comments area takes whatever height is left
     * over.
     */
    private AccountDialog()
    {
        super(Main.instance,true); // Application Modal Dialog
        setSize(600,300);
        setLayout(new GridBagLayout());
        
        GridBagConstraints c = new GridBagConstraints();
        
        // Set constraint factors common to many components.
        c.ipadx = 1;        // Pad components horizontally.
        
        // First row...
        c.gridwidth = 1;        // This is not the end of line.
        c.weightx = 0.0;        // Default to no preference for slack.
        c.fill = GridBagConstraints.BOTH;   // Default to fill both dimensions.
        c.anchor = GridBagConstraints.NORTHWEST;   // Generally anchor top left.
        add(new JLabel("Number:"),c);   // Add a component to this cell.
        c.weightx = 2.0;        // Increase the preference for slack.
        add(textNumber,c);      // Add a component to this cell.
        c.weightx = 0.0;        // Default to no preference for slack.
        c.fill = GridBagConstraints.BOTH;   // Default to fill both dimensions.
        c.anchor = GridBagConstraints.NORTHWEST;   // Generally anchor top left.
        add(new JLabel("Type:"),c);     // Add a component to this cell.
        c.gridwidth = GridBagConstraints.REMAINDER; // This is the end of line.
        add(comboType,c);       // Add a component to this cell.
        
        // Second row...
        c.gridwidth = 1;        // This is not the end of line.
        c.weightx = 0.0;        // Default to no preference for slack.
        c.fill = GridBagConstraints.BOTH;   // Default to fill both dimensions.
        c.anchor = GridBagConstraints.NORTHWEST;   // Generally anchor top left.
        add(new JLabel("Name:"),c);     // Add a component to this cell.
        c.weightx = 1.0;        // Default to some preference for slack.
        c.gridwidth = GridBagConstraints.REMAINDER; // This is the end of line.
        add(textName,c);        // Add a component to this cell.
        c.weightx = 0.0;        // Default to no preference for slack.
        
        // Third row...
        c.gridwidth = 1;        // This is not the end of line.
        add(new JLabel("Reference Date:"),c);   // Add a component to this cell.
        c.weightx = 1.0;        // Default to some preference for slack.
        add(textDate,c);        // Add a component to this cell.
        c.weightx = 0.0;        // Default to no preference for slack.
        add(new JLabel("Reference Balance:"),c); // Add a component to this cell.
        c.weightx = 1.0;        // Default to some preference for slack.
        c.gridwidth = GridBagConstraints.REMAINDER; // This is the end of line.
        textBalance.setHorizontalAlignment(SwingConstants.RIGHT);
        add(textBalance,c);     // Add a component to this cell.
        
        // Fourth row...
        add(new JLabel("Comments:"),c); // Add a component to this cell.
        
        // Fifth row...
        c.weightx = 1.0;        // Default to some preference for slack.
        c.weighty = 1.0;        // Default to some preference for slack.
        // Only the comments row has vertical weight, so it alone grows when the dialog is resized.
        add(new JScrollPane(textComments),c);   // Add a component to this cell.
        c.weighty = 0.0;        // Default to no preference for slack.
        
        // Sixth row...
        c.gridwidth = 1;        // This is not the end of line.
        // The buttons get their own grid so they sit side by side in one cell of the outer layout.
        // The constraints object is reused with gridwidth 1.
        JPanel panel2 = new JPanel();
        panel2.setLayout(new GridBagLayout());
        JButton buttonOK = new JButton("OK");
        buttonOK.addActionListener(new ActionHandler(this,"button_OK_Handler"));
        panel2.add(buttonOK,c);
        JButton buttonCancel = new JButton("Cancel");
        buttonCancel.addActionListener(new ActionHandler(this,"button_Cancel_Handler"));
        panel2.add(buttonCancel,c);
        c.gridwidth = GridBagConstraints.REMAINDER; // This is the end of line.
        add(panel2,c);         // Finish this row.
    }
    
    /***************************************************************************
    This method resets the dialog to a blank state.
    ***************************************************************************/
    private void reset()
    {
        textName.setText("");
        textNumber.setText("");
        textDate.setText("");
        textBalance.setText("");
        textComments.setText("");
        
        // The combo box is refilled from the database on every show, so newly added types appear.
        // It holds type names, and validateData() looks the type up again by name.
        comboType.removeAllItems();
        for(AccountType type : Main.getDB().getAccountTypes())
            comboType.addItem(type.getName());
        
        validName = null;
        validNumber = null;
        validType = null;
        validDate = null;
        validBalance = null;
        validComments = null;
        // A null editAccount means this is an add. The uniqueness checks use it to let an account
        // keep its own name and number.
        editAccount = null;
        cancelled = true;
    }
    
    /***************************************************************************
    This method shows the instance for adding an account.
    
    Note: This is not a public function, access must be from the
    public static showAdd(...) functions. For an explanation
    of this type of access check the class documentation.
    ***************************************************************************/
    private void mShowAdd(AccountType type)
    {
        reset();
        setTitle("Add Account");
        textDate.setText(Constants.dateLong.format(new Date()));
        textBalance.setText("0.00");
        // Items are matched by type name. If no name matches, the selection stays as it was after
        // refilling.
        for(int i = 0; i < comboType.getItemCount(); ++i)
        {
            if(comboType.getItemAt(i).equals(type.getName()))
            {
                comboType.setSelectedIndex(i);
                break;
            }
        }
        // The dialog is modal, so execution waits here until the OK or Cancel handler hides it.
        // Closing the window any other way leaves cancelled true.
        setVisible(true);
        
        if(cancelled) return;
        
        // Otherwise, cancelled is false, work with the valid data.
        Account account = new Account
        (
            validName,
            validNumber,
            validType,
            validDate,
            validBalance,
            validComments
        );
        Main.getDB().addAccount(account);
    }
    
    /***************************************************************************
    This method shows the instance for editing an account.
    
    Note: This is not a public function, access must be from the
    public static showEdit(...) functions. For an explanation
    of this type of access check the class documentation.
    ***************************************************************************/
    private void mShowEdit(Account account)
    {
        reset();
        setTitle("Edit Account");
        this.editAccount = account;
        textNumber.setText(account.getNumber());
        for(int i = 0; i < comboType.getItemCount(); ++i)
        {
            if(comboType.getItemAt(i).equals(account.getType().getName()))
            {
                comboType.setSelectedIndex(i);
                break;
            }
        }
        textName.setText(account.getName());
        textDate.setText(Constants.dateLong.format(account.getReferenceDate()));
        // The balance is shown as a positive magnitude. A minus sign marks a balance against the
        // type's normal side. For example, 50.00 CREDIT on a DEBIT-normal type shows "-50.00".
        // This reverses the conversion in validateData().
        String sBalance = String.format("%.2f",account.getReferenceBalance().getValue());
        
        if(account.getReferenceBalance().getType() != account.getType().getNormalBalance())
            sBalance = "-"+sBalance;
        
        textBalance.setText(sBalance);
        textComments.setText(account.getComments());
        setVisible(true);
        
        if(cancelled) return;
        
        // Otherwise, cancelled is false, work with the valid data.
        account.update
        (
            validName,
            validNumber,
            validType,
            validDate,
            validBalance,
            validComments
        );
        
        Main.getDB().addAccount(account);
    }
    
    /***************************************************************************
    This function validates the data contained in the dialog. When the data is
    invalid, the valid values are cleared and an error message is shown.
    
    returns true if the data was valid, otherwise false.
    ***************************************************************************/
    private boolean validateData()
    {
        Account conflict = null;
        String message = null;
        
        // Validate the account's name.
        validName = textName.getText().trim();
        // An account may keep its own name. The empty-name check only runs when there is no
        // conflict, so only one of the two messages appears.
        conflict = Main.getDB().getAccountByName(validName);
        if(conflict != null && conflict != editAccount)
            message = appendLine(message,"Account name already in use.");
        else if("".equals(validName))
            message = appendLine(message,"Account name must be specified.");
        
        // Validate the account's number.
        validNumber = textNumber.getText().trim();
        // The number may be empty and is only checked for uniqueness.
        conflict = Main.getDB().getAccountByNumber(validNumber);
        if(conflict != null && conflict != editAccount)
            message = appendLine(message,"Account number already in use.");
        
        // Validate the account's type.
        String accountTypeStr = (String)comboType.getSelectedItem();
        validType = Main.getDB().getAccountType(accountTypeStr);
        if(validType == null)
            message = appendLine(message,"Invalid account type.");
        
        // Validate the reference date that contains the instant when the
        // reference balance would have been valid.
        try
        {
            // The short format must parse, or the long parse is never tried and the date is
            // rejected. If the long parse then fails, validDate keeps the short result and no
            // error is raised.
            validDate = Constants.dateShort.parse(textDate.getText().trim());
            validDate = Constants.dateLong.parse(textDate.getText().trim());
        }
        catch (ParseException e)
        {
            if(validDate == null)
                message = appendLine(message,"Invalid date/time format.");
        }
        
        // Validate the reference balance when using the appropriate balance
        // type for the account.
        try
        {
            // The BigDecimal constructor rejects non-numeric text. setScale(2) throws when
            // rounding would be needed, so "5" becomes 5.00 but "1.005" is rejected.
            BigDecimal amount = new BigDecimal(textBalance.getText());
            amount = amount.setScale(2);    // Decimals is set to 2.
            BalanceType balanceType = validType.getNormalBalance();
            // A negative entry is stored as a positive amount on the opposite side. For example,
            // -25.00 on a DEBIT-normal type becomes 25.00 CREDIT. Zero keeps the normal side.
            if(amount.signum() == -1)   // Negative number less than zero.
            {
                amount = amount.negate();   // Adjust the value.
                balanceType =
                (
                    (balanceType==BalanceType.DEBIT)
                    ? BalanceType.CREDIT
                    : BalanceType.DEBIT
                );    // Adjust the type.
            }
            
            validBalance = new Amount(amount,balanceType);
        }
        catch (Exception e)
        {
            message = appendLine(message,"Invalid amount format.");
        }
        
        // Validate the supplied comments.
        validComments = textComments.getText();
        if(validComments == null)
            validComments = "";
        
        // Return true if validation was successful.
        if(message == null) return true;
        
        // Reset the valid values and return false.
        validName = null;
        validNumber = null;
        validType = null;
        validDate = null;
        validBalance = null;
        validComments = null;
        
        errorMessage(message);
        return false;
    }
    
    /***************************************************************************
    This function appends a line of text to a multi-line message.
    ***************************************************************************/
    private String appendLine(String message, String line)
    {
        // A null message means no error so far. validateData() succeeds exactly when the message
        // is still null at the end.
        if(line == null) return message;
        
        // Otherwise line != null
        if(message == null) return line;
        
        // Otherwise message != null and line != null
        return message+"\n"+line;
    }
    
    /***************************************************************************
    This function displays an error dialog with the specified message.
    This dialog is application modal and nonresizable.
    ***************************************************************************/
    private void errorMessage(String message)
    {
        JOptionPane.showMessageDialog(this,message,"Validation Error",JOptionPane.ERROR_MESSAGE);
    }
    
    /***************************************************************************
    This function handles the OK button generated actions.
    ***************************************************************************/
    public void button_OK_Handler(ActionEvent a)
    {
        // On invalid input the dialog stays open and cancelled stays true.
        if(!validateData()) return;
        
        cancelled = false;
        setVisible(false);
    }
    
    /***************************************************************************
    This function handles the Cancel button generated actions.
    ***************************************************************************/
    public void button_Cancel_Handler(ActionEvent a)
    {
        // cancelled is still true from reset(), so the caller discards the input.
        setVisible(false);
    }
}
