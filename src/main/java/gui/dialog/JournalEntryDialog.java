/*
 * A modal singleton dialog for adding or editing a double-entry journal entry, with a date field,
 * a description field and separate debit and credit tables. Each table is backed by a
 * JournalEntryTableModel over a list of AccountEntry, and shows an account combo box and a
 * right-aligned amount editor. showAdd and showEdit reset the shared state, fill the fields and
 * block on setVisible until OK or Cancel hides the dialog. OK runs validateData, which fills
 * validDate, validDescription and validEntries. Only then does constructEntry build the entry,
 * which is passed to Journal.addOrUpdate.
 */
package gui.dialog;

import finance.Account;
import finance.AccountEntry;
import finance.Amount;
import finance.BalanceType;
import finance.Journal;
import finance.JournalEntry;

import gui.ActionHandler;
import gui.Constants;
import gui.Main;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.text.ParseException;
import java.util.Date;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public final class JournalEntryDialog extends JDialog
{
  /**
   * Table model over a live list owned by the dialog, so edits made here show up directly in
   * debits or credits. The row count is one more than the list size, leaving a trailing blank row
   * where new entries are typed.
   */
  private static class JournalEntryTableModel extends AbstractTableModel
  {
    LinkedList<AccountEntry> entries = null;
    BalanceType              type = null;

    JournalEntryTableModel(LinkedList<AccountEntry> entries, BalanceType type)
    {
      this.entries = entries;
      this.type = type;
    }

    @Override public int getRowCount()       { return entries.size() + 1; }
    @Override public int getColumnCount()    { return COLUMN_COUNT; }

    @Override
    public Object getValueAt(int row, int col)
    {
      // The amount column returns the whole AccountEntry rather than its amount, so the renderer
      // and editor can read both the value and its balance type; the blank row returns null in
      // both columns.
      if (row < entries.size())
        if (col == ACCOUNT_COL)
          return entries.get(row).getAccountName();
        else
          //  AMOUNT_COL
          return entries.get(row);
      else
        return null;
    }

    @Override
    public void setValueAt(Object value, int row, int col)
    {
      Account    account = null;
      Amount     amount  = null;
      AccountEntry entry = null;

      // An account edit looks up the typed name; an amount edit reuses the row's current account.
      // In the blank row that name is null, so if the lookup finds nothing the edit is dropped,
      // and an amount cannot be typed before an account.
      if (col == ACCOUNT_COL)
        account = Main.getDB().getAccountByName((String)value);
      else
        account = Main.getDB().getAccountByName((String)getValueAt(row, ACCOUNT_COL));

      //  Unchanged if the account could not be identified.
      if (account == null)
        return;

      // The editor hands back a String, which is parsed as this table's balance type. For an
      // account edit, the row's old amount is kept; in the blank row getValueAt gives null, the
      // cast and call throw, and the amount falls to zero.
      if (col == AMOUNT_COL)
        //  Try and get the new amount.  Upon error, it becomes 0 below.
        try { amount = new Amount((String)value, type); }
        catch (Exception e) {}
      else
        try { amount = ((AccountEntry)getValueAt(row, AMOUNT_COL)).getAmount(); }
        catch (Exception e) {}

      //  If previous amount is invalid, use a new one of the correct type.
      if (amount == null)
        amount = new Amount("0", type);

      // Each edit replaces the row's AccountEntry with a new object rather than mutating it.
      entry = new AccountEntry(account, amount);

      if (row == entries.size())
      {
        //  Add row; a new blank row follows it.
        entries.add(entry);
        // After the append the list grows by one, and the new blank row sits at index row + 1. For
        // example, with entries 0 and 1, editing blank row 2 appends and inserts blank row 3.
        fireTableRowsInserted(row + 1, row + 1);
      }
      else
        //  Modify existing row.
        entries.set(row, entry);

      // Changing the account can turn the amount cell from empty to a zero amount, so the row is
      // redrawn.
      if (col == ACCOUNT_COL)
        //  An account is now associated with previously NULL amount.
        fireTableRowsUpdated(row, row);
    }

    @Override
    public boolean isCellEditable(int row, int col)
    {
      return true;
    }

    @Override
    public String getColumnName(int col)
    {
      switch (col)
      {
        case ACCOUNT_COL: return "Account";
        case AMOUNT_COL:  return "Amount";
        default:          return super.getColumnName(col);
      }
    }

  } //  class JournalEntryTableModel

  /**
   * One renderer instance is reused for every cell of its column, so each call must set the
   * border, background, font, alignment and text again. Otherwise values from the previous cell
   * would leak through.
   */
  private static class CellRenderer extends JLabel
                                    implements TableCellRenderer
  {
    /**
     * Shared by all renderers; a selected row gets only top and bottom highlight lines, and the
     * empty border keeps row height the same.
     */
    protected static Border selectedBorder = BorderFactory.createMatteBorder(1, 0, 1, 0, SystemColor.textHighlight);
    protected static Border unselectedBorder = BorderFactory.createEmptyBorder(1, 0, 1, 0);

    protected BalanceType type = null;

    public CellRenderer(BalanceType type)
    {
      setOpaque(true);
      this.type = type;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean focus, int row, int col)
    {
      AccountEntry entry = null;

      if (selected)
        setBorder(selectedBorder);
      else
        setBorder(unselectedBorder);

      setBackground(row % 2 == 0 ? Constants.bgRowEven : Constants.bgRowOdd);
      setFont(table.getFont());

      if (value == null)
        setText("");
      else if (col == ACCOUNT_COL)
      {
        setHorizontalAlignment(SwingConstants.LEFT);
        setText(value.toString());
      }
      else if (value instanceof AccountEntry)
      {
        entry = (AccountEntry)value;

        setHorizontalAlignment(SwingConstants.RIGHT);

        // Amounts are always shown with two decimals, without currency or grouping.
        setText(String.format("%.2f", entry.getAmount().getValue()));

        // This overrides the striped background: the amount is tinted normal when its balance type
        // matches the table's, and abnormal otherwise.
        setBackground(entry.getBalanceType() == type ? Constants.bgBalanceNormal : Constants.bgBalanceAbnormal);
      }

      return this;
    }
  } //  class CellRenderer

  /**
   * Shows an AccountEntry as the same two-decimal string used by the renderer. The text typed
   * there comes back to setValueAt as a String and is parsed there.
   */
  private static class AmountCellEditor extends DefaultCellEditor
  {
    JTextField editor = null;

    AmountCellEditor()
    {
      super(new JTextField());

      editor = (JTextField)getComponent();
      editor.setHorizontalAlignment(SwingConstants.RIGHT);
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean selected, int row, int col)
    {
      if (value != null && value instanceof AccountEntry)
        return super.getTableCellEditorComponent(table, String.format("%.2f", ((AccountEntry)value).getAmount().getValue()), selected, row, col);
      else
        return super.getTableCellEditorComponent(table, value, selected, row, col);
    }
  }

  /**
   * Created eagerly when the class is first used, so its owner is whatever Main.instance holds at
   * that moment.
   */
  private static final JournalEntryDialog instance = new JournalEntryDialog();

  private static final int ACCOUNT_COL   = 0;
  private static final int AMOUNT_COL    = 1;
  private static final int COLUMN_COUNT  = 2;

  private JTextField   textDate        = new JTextField();
  private JTextField   textDescription = new JTextField();

  //  Account names offered by the Account column editors; refilled on each reset.
  private JComboBox<String>    comboBox = new JComboBox<String>();

  //  Table data entry mechanism.
  private LinkedList<AccountEntry> debits  = new LinkedList<AccountEntry>();
  private LinkedList<AccountEntry> credits = new LinkedList<AccountEntry>();

  //  Output data.
  private Date         validDate          = null;
  private String       validDescription   = null;
  private LinkedList<AccountEntry> validEntries = new LinkedList<AccountEntry>();

  //  Has a new entry been OK'd?
  private boolean      cancelled = true;

  //  Singleton
  private JournalEntryDialog()
  {
    super(Main.instance, /*modal*/ true);

    setSize(600, 300);

    //  Main dialog layout.
    setLayout(new GridBagLayout());

    // The same constraints object is changed and reused between add calls; GridBagLayout keeps its
    // own copy per component. A gridwidth of REMAINDER ends the current grid row.
    GridBagConstraints gbc = new GridBagConstraints();
    //  Left (label) side is NOT horizontal resizeable.
    gbc.weightx    = 0;
    //  Text boxes on right can be horizontal resized.
    gbc.fill       = GridBagConstraints.BOTH;
    gbc.anchor     = GridBagConstraints.NORTHWEST;

    //  Date row.
    gbc.gridwidth  = 1;
    add(new JLabel("Date"), gbc);
    //  Text boxes can be horizontally resized.
    gbc.weightx    = 1;
    gbc.gridwidth  = GridBagConstraints.REMAINDER;
    add(textDate, gbc);

    gbc.weightx    = 0;
    gbc.gridwidth  = 1;
    add(new JLabel("Description"), gbc);
    gbc.weightx    = 1;
    gbc.gridwidth  = GridBagConstraints.REMAINDER;
    add(textDescription, gbc);

    //  Account name combo box / table data entry region.
    add(new JLabel("Debits"), gbc);

    //  Debit table can be vertically resized.
    gbc.weighty = 1;
    JTable table = new JTable(new JournalEntryTableModel(debits, BalanceType.DEBIT));
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    table.getTableHeader().setReorderingAllowed(false);
    table.getColumnModel().getColumn(ACCOUNT_COL).setCellRenderer(new CellRenderer(BalanceType.DEBIT));
    table.getColumnModel().getColumn(ACCOUNT_COL).setCellEditor(new DefaultCellEditor(comboBox));
    table.getColumnModel().getColumn(AMOUNT_COL).setCellRenderer(new CellRenderer(BalanceType.DEBIT));
    table.getColumnModel().getColumn(AMOUNT_COL).setCellEditor(new AmountCellEditor());
    table.getColumnModel().getColumn(AMOUNT_COL).setResizable(false);
    // Fixes the amount column width; the account column takes whatever width remains.
    setColumnWidths(table);
    add(new JScrollPane(table), gbc);

    //  Account name combo box / table data entry region.
    gbc.weighty = 0;
    add(new JLabel("Credits"), gbc);

    //  Credit table can be vertically resized.
    gbc.weighty = 1;
    table = new JTable(new JournalEntryTableModel(credits, BalanceType.CREDIT));
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    table.getTableHeader().setReorderingAllowed(false);
    table.getColumnModel().getColumn(ACCOUNT_COL).setCellRenderer(new CellRenderer(BalanceType.CREDIT));
    table.getColumnModel().getColumn(ACCOUNT_COL).setCellEditor(new DefaultCellEditor(comboBox));
    table.getColumnModel().getColumn(AMOUNT_COL).setCellRenderer(new CellRenderer(BalanceType.CREDIT));
    table.getColumnModel().getColumn(AMOUNT_COL).setCellEditor(new AmountCellEditor());
    table.getColumnModel().getColumn(AMOUNT_COL).setResizable(false);
    setColumnWidths(table);
    add(new JScrollPane(table), gbc);

    //  Button area.
    gbc.weighty    = 0;
    gbc.weightx    = 1;
    gbc.gridwidth  = 1;
    JPanel buttonBar = new JPanel();
    buttonBar.setLayout(new GridBagLayout());

    JButton button = new JButton("OK");
    button.addActionListener(new ActionHandler(this, "button_OK_Handler"));
    buttonBar.add(button, gbc);

    button = new JButton("Cancel");
    button.addActionListener(new ActionHandler(this, "button_Cancel_Handler"));
    buttonBar.add(button, gbc);

    gbc.gridwidth  = GridBagConstraints.REMAINDER;
    add(buttonBar, gbc);
  }

  /**
   * Measures a sample amount in the table font and widens it by 30 percent, e.g. a 60-pixel sample
   * gives 78. It pins the amount column's minimum and maximum to that width. Any failure in
   * obtaining a graphics context leaves the default widths.
   */
  private void setColumnWidths(JTable table)
  {
    String     sampleAmount = "$90,000.00";
    int        width        = 0;
    Graphics2D g            = null;

    try
    {
      g = getGraphicsConfiguration().createCompatibleImage(1, 1).createGraphics();
      width = (int)table.getFont().getStringBounds(sampleAmount, g.getFontRenderContext()).getWidth();
    }
    catch (Exception ex)
    {
      return;
    }

    //  Set amount width.
    width *= 1.3;

    TableColumn column;

    column = table.getColumnModel().getColumn(AMOUNT_COL);
    column.setMinWidth(width);
    column.setMaxWidth(width);
  }

  /**
   * Called at the start of every show, so nothing from the previous use of the singleton survives.
   * The combo box is refilled from the current account names, so accounts added since the last use
   * appear.
   */
  private void reset()
  {
    textDate.setText("");
    textDescription.setText("");
    debits.clear();
    credits.clear();

    comboBox.removeAllItems();

    for (String account : Main.getDB().getAccountNames())
      comboBox.addItem(account);

    validDate = null;
    validDescription = null;
    validEntries.clear();

    cancelled = true;
  }

  public static void showAdd(Journal journal)
  {
    instance.mShowAdd(journal);
  }

  public static void showEdit(Journal journal, JournalEntry existingEntry)
  {
    instance.mShowEdit(journal, existingEntry);
  }

  /**
   * Pre-fills the date with the current time in long format, then blocks until the modal dialog is
   * hidden.
   */
  private void mShowAdd(Journal journal)
  {
    reset();

    setTitle("Add Journal Entry");

    textDate.setText(Constants.dateLong.format(new Date()));
    //  textDescription left blank

    //  Display dialog, returns once it is hidden.
    setVisible(true);

    //  Nothing to add.
    if (cancelled)
      return;

    //  Add an entry based on the data entered by the user.
    JournalEntry entry = constructEntry(journal, null);
    if (entry != null)
      journal.addOrUpdate(entry);
  }

  /**
   * Fills the tables through AccountEntry.copy, splitting by amount type: every non-DEBIT amount
   * goes to credits. The journal is only changed after OK and a passing validation.
   */
  private void mShowEdit(Journal journal, JournalEntry existingEntry)
  {
    reset();

    setTitle("Edit Journal Entry");

    //  Populate user input fields based on current journal values.
    for (AccountEntry account : existingEntry.getAmounts())
      if (account.getAmount().getType() == BalanceType.DEBIT)
        debits.add(AccountEntry.copy(account));
      else
        credits.add(AccountEntry.copy(account));

    textDate.setText(Constants.dateLong.format(existingEntry.getDate()));
    textDescription.setText(existingEntry.getDescription());

    //  Display dialog, returns once it is hidden.
    setVisible(true);

    //  Nothing to update.
    if (cancelled)
      return;

    //  Update existing entry based on the data entered by the user.
    JournalEntry entry = constructEntry(journal, existingEntry);
    if (entry != null)
      journal.addOrUpdate(entry);
  }

  //  Used for both add and edit.
  private JournalEntry constructEntry(Journal journal, JournalEntry existingEntry)
  {
    JournalEntry entry = null;

    if (existingEntry == null)
      entry = journal.newEntry(validDate, validDescription);
    else
      entry = journal.newEntry(existingEntry, validDate, validDescription);

    for (AccountEntry account : validEntries)
      entry.add(account);

    return entry;
  }

  /**
   * Collects every problem into one message rather than stopping at the first, and shows it in one
   * dialog. Returns true only when the message stays null.
   */
  private boolean validateData()
  {
    String message = null;

    // validDate is null on entry, because reset and earlier failures clear it. If the short format
    // succeeds, the long format is then tried and replaces it when it also parses. When the long
    // parse throws, the short result kept in validDate suppresses the message.
    try
    {
      //  Try short format.
      validDate = Constants.dateShort.parse(textDate.getText().trim());

      //  Try long format.
      validDate = Constants.dateLong.parse(textDate.getText().trim());
    }
    catch (ParseException e)
    {
      //  Produce a message only if no format could be parsed.
      if (validDate == null)
        message = appendLine(message, "Invalid date/time format.");
    }

    Amount           sum = Amount.ZERO;
    LinkedList<AccountEntry> accounts = new LinkedList<AccountEntry>();
    LinkedList<Account>      uniqueAccounts = new LinkedList<Account>();
    LinkedList<Account>      dup = new LinkedList<Account>();

    for (AccountEntry account : debits)
      accounts.add(account);

    for (AccountEntry account : credits)
      accounts.add(account);

    // Debits are scanned before credits. A zero amount, including one left after a failed amount
    // parse, neither counts toward the sum nor makes its account a duplicate.
    for (AccountEntry account : accounts)
    {
      //  Zero amounts are ignored.
      if (Amount.ZERO.getValue().compareTo(account.getAmount().getValue()) == 0)
        continue;

      //  Running sum; debits and credits are expected to cancel out.
      sum = sum.add(account.getAmount());

      //  Uniqueness check.
      if (!uniqueAccounts.contains(account.getAccount()))
      {
        uniqueAccounts.add(account.getAccount());
        validEntries.add(account);
      }
      else if (!dup.contains(account.getAccount()))
      {
        //  Dup is a list of accounts added only AFTER a message is put in
        //  the error box.  This prevents more than one message per dup account.
        dup.add(account.getAccount());
        message = appendLine(message, "Account \"" + account.getAccountName() + "\" occurs more than once.");
      }
    }

    //  Avoid meaningless amount entries.
    //  Don't report a non-match if there are no entries.
    if (validEntries.size() == 0)
      message = appendLine(message, "No valid entries.");
    else if (Amount.ZERO.getValue().compareTo(sum.getValue()) != 0)
      message = appendLine(message, "Debits must equal credits.");

    validDescription = textDescription.getText();
    if (validDescription == null)
      validDescription = "";

    if (message == null)
      return true;

    //  Clear derived data - user is expected to correct inconsistencies.
    validDate = null;
    validDescription = null;
    validEntries.clear();

    errorMessage(message);
    return false;
  }

  /**
   * Joins messages with newlines and treats null as an empty message. For example, appending "B"
   * to "A" gives "A\nB", and appending "A" to null gives "A".
   */
  private String appendLine(String message, String text)
  {
    if (text == null)
      return message;
    else if (message == null)
      return text;
    else
      return message + "\n" + text;
  }

  private void errorMessage(String text)
  {
    JOptionPane.showMessageDialog(this, text, "Validation Error", JOptionPane.ERROR_MESSAGE);
  }

  /**
   * A failed validation leaves the dialog open for correction; on success, hiding it releases the
   * blocked setVisible call in mShowAdd or mShowEdit.
   */
  public void button_OK_Handler(ActionEvent e)
  {
    if (!validateData())
      return;

    cancelled = false;
    //  Acts as modal OK!
    setVisible(false);
  }

  /**
   * Hides without validating; cancelled is still true, so the caller changes nothing.
   */
  public void button_Cancel_Handler(ActionEvent e)
  {
    setVisible(false);
  }

} //  class JournalEntryDialog
