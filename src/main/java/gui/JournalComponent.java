/*
 * Shows the journal as a JTable in which each row is one JournalEntry drawn as a stack of lines:
 * one line per amount plus a closing description line. Add, Edit and Delete buttons sit below the
 * table. The renderer builds this stack in every column and sets the row height from the labels'
 * preferred heights. setRowHeights runs the renderer over column 0 before the table goes into its
 * scroll pane, so rows are sized from the start. The buttons reach ButtonHandler's methods through
 * ActionHandler by method name, and a double click calls the edit handler directly.
 */
package gui;

import finance.AccountEntry;
import finance.BalanceType;
import finance.Journal;
import finance.JournalEntry;

import gui.dialog.JournalEntryDialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * This is the GUI representation of the Journal, showing
 * its entries in a table together with the buttons for adding,
 * editing and deleting entries.
 */

public class JournalComponent extends JPanel {
    /**
     * An outer panel holds a transparent inner panel to which labels are added one per line; the
     * inner panel carries the stack, while the outer panel carries the stripe and border.
     */
    private static class CellRenderer extends JPanel implements TableCellRenderer {
        private static Border innerBorder = BorderFactory.createMatteBorder(0, 0, 1
                , 0, (Color)UIManager.getDefaults().get("Table.gridColor"));
        private static Border selectedBorder = BorderFactory.createMatteBorder(2, 0, 1
                , 0, SystemColor.textHighlight);
        /**
         * The selected and unselected borders have the same 2-pixel top and 1-pixel bottom
         * thickness, so selection changes only the color and not the layout.
         */
        private static Border panelBorder = BorderFactory.createMatteBorder(2, 0, 1
                , 0, SystemColor.controlHighlight);
        private GridBagConstraints c = new GridBagConstraints();
        private JPanel panel = new JPanel();
        public CellRenderer() {
            setOpaque(true);
            setLayout(new GridBagLayout());
            setBorder(panelBorder);
            panel.setOpaque(false);
            panel.setLayout(new GridBagLayout());
            // REMAINDER puts each added label on its own line, and fill with weightx 1.0 stretches
            // it across the cell.
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.anchor = GridBagConstraints.NORTHWEST;
            c.fill = GridBagConstraints.BOTH;
            c.weightx = 1.0;
            add(panel, c);
        }
        public Component getTableCellRendererComponent(JTable table,
                Object value, boolean isSelected, boolean hasFocus, int row, int col) {
            // COMMON PROPS:
            int totalPanelHeight = 4;
            super.setBackground((row % 2 == 0) ? Constants.bgRowEven : Constants.bgRowOdd);
            if (isSelected)
                setBorder(selectedBorder);
            else
                setBorder(panelBorder);
            // The table font is set first because getLabel copies this renderer's font onto every
            // label.
            setFont(table.getFont());
            // The renderer is reused, so without clearing, labels from previously rendered rows
            // would pile up in the panel.
            panel.removeAll();

            if ((value != null) && (value instanceof JournalEntry)) {
                JournalEntry je = (JournalEntry)value;
                boolean isFirstAmount = true;
                JLabel label = null;
                for (AccountEntry amount : je.getAmounts())
                {
                    label = getLabel(col, je, amount);
                    // In the date column only the first amount's line shows the entry date; the
                    // later lines stay blank.
                    if ((col == 0) && isFirstAmount) {
                        label.setText(Constants.dateShort.format(je.getDate()));
                        isFirstAmount = false;
                    }
                    panel.add(label, c);
                    // Example: an entry with two amounts and 16-pixel labels sums to 4 + 16 + 16 =
                    // 36, and the description label brings the total to 52.
                    totalPanelHeight += label.getPreferredSize().height;
                }
                // A null amount makes getLabel produce the entry's description line, which ends
                // every row.
                label = getLabel(col, je, null);
                panel.add(label, c);
                // The row height is then changed only when it differs, since setRowHeight makes
                // the table repaint, and an unconditional call would do so on every render.
                totalPanelHeight += label.getPreferredSize().height;

                // SET ROW HEIGHT AFTER CALCULATING PANEL HEIGHT:
                if (table.getRowHeight(row) != totalPanelHeight)
                    table.setRowHeight(row, totalPanelHeight);
            }

            return this;
        }

        /**
         * Builds one line for a column. With an amount it shows that amount's account or figure;
         * with null it shows the description line. Blank lines hold a single space rather than an
         * empty string, so every line keeps the height of a line of text and the lines stay
         * aligned across the four columns.
         */
        protected JLabel getLabel(int col, JournalEntry je, AccountEntry amount) {
            JLabel label = null;
            String s = "";
            switch (col) {
                case 0: // DATE
                    label = new JLabel(" "); break;
                case 1: // DESCRIPTION
                    if (amount != null) {
                        // Debit account names are indented one space and credit names six, so
                        // credits sit further right. The assignment to s serves here only for the
                        // emptiness test.
                        if (!((s = amount.getDebit()).equals("")))
                            label = new JLabel(" " + amount.getAccountName());
                        else if (!((s = amount.getCredit()).equals("")))
                            label = new JLabel("      " + amount.getAccountName());
                    }
                    else
                        label = new JLabel("   " + je.getDescription());
                    break;
                case 2: // DEBIT
                    if ((amount == null) || ((s = amount.getDebit()).equals(""))) {
                        label = new JLabel(" ");
                    }
                    else {
                        label = new JLabel(s);
                        // The background takes the normal color when the amount's balance type
                        // matches this column, here DEBIT, and the abnormal color otherwise.
                        // setOpaque is needed because a JLabel paints no background by default.
                        label.setBackground((amount.getBalanceType() ==
                                BalanceType.DEBIT) ? Constants.bgBalanceNormal :
                                Constants.bgBalanceAbnormal);
                        label.setOpaque(true);
                    }
                    break;
                case 3: // CREDIT
                    if ((amount == null) || ((s = amount.getCredit()).equals(""))) {
                        label = new JLabel(" ");
                    }
                    else {
                        label = new JLabel(s);
                        // Mirrors the debit case, with CREDIT as the matching balance type.
                        label.setBackground((amount.getBalanceType() ==
                                BalanceType.CREDIT) ? Constants.bgBalanceNormal :
                                Constants.bgBalanceAbnormal);
                        label.setOpaque(true);
                    }
                    break;
                default:
                    label = new JLabel(" "); break;
            }
            // Only the description line is italic.
            if ((col == 1) && (amount == null))
                label.setFont(getFont().deriveFont(Font.ITALIC));
            else
                label.setFont(getFont());
            if ((col == 0) || (col == 1))
                label.setHorizontalAlignment(JLabel.LEFT);
            else
                label.setHorizontalAlignment(JLabel.RIGHT);
            // Each line gets a bottom rule in the table's grid color.
            label.setBorder(innerBorder);
            return label;
        }
    }

    private static class DblClickHandler extends MouseAdapter {
        JournalComponent container = null;
        DblClickHandler(JournalComponent container) {
            this.container = container;
        }
        public void mousePressed(MouseEvent e) {
            // Single clicks are ignored. The second press of a double click edits the selected row
            // and passes a null event, which the handler does not read.
            if (e.getClickCount() < 2) return;
            container.buttonHandler.button_EditEntry_Handler(null);
        }
    }

    private class SelectionHandler implements ListSelectionListener {
        public void valueChanged(ListSelectionEvent e) {
            // Adjusting events are skipped so the buttons update once per finished selection
            // change.
            if (e.getValueIsAdjusting()) return;

            if (e.getSource() instanceof ListSelectionModel) {
                ListSelectionModel lsm = (ListSelectionModel)e.getSource();
                if (lsm.isSelectionEmpty()) {
                    buttonEdit.setEnabled(false);
                    buttonDelete.setEnabled(false);
                }
                else {
                    buttonEdit.setEnabled(true);
                    buttonDelete.setEnabled(true);
                }
            }
        }
    }

    /**
     * The methods are public and take an ActionEvent because ActionHandler looks them up by name
     * with getMethod and that signature. Renaming one without changing its string in the
     * constructor leaves that button only printing a stack trace when clicked.
     */
    private class ButtonHandler {
        public void button_AddEntry_Handler(ActionEvent evt) {
            JournalEntryDialog.showAdd(journal);
        }
        public void button_EditEntry_Handler(ActionEvent evt) {
            Object value;
            int index = table.getSelectedRow();
            if (index == -1) return;

            // The whole JournalEntry is read from column 0 of the selected row; any other value is
            // ignored.
            value = model.getValueAt(index, 0);
            if (value instanceof JournalEntry)
                JournalEntryDialog.showEdit(journal, (JournalEntry)value);
        }
        public void button_DeleteEntry_Handler(ActionEvent evt) {
            Object value;
            int index = table.getSelectedRow();
            if (index == -1) return;

            // Nothing is removed unless the user answers Yes; the dialog is parented to the main
            // window.
            if (JOptionPane.showConfirmDialog(Main.instance,
                    "Are you sure you want to delete the selected entry?",
                    "Confirm Delete", JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
                value = model.getValueAt(index, 0);
                if (value instanceof JournalEntry)
                    journal.remove((JournalEntry)value);
            }
        }
    }

    JTable table = null;
    TableModel model = null;
    Journal journal = null;
    private JButton buttonAdd = new JButton("Add Entry");
    private JButton buttonEdit = new JButton("Edit Entry");
    private JButton buttonDelete = new JButton("Delete Entry");
    private ButtonHandler buttonHandler = new ButtonHandler();

    public JournalComponent(Journal journal) {
        this.journal = journal;

        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        // The scroll pane takes the whole first grid row and all extra vertical space. The buttons
        // below use weighty 0 so they keep their preferred height.
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weightx = 1.0; c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;

        model = journal.getDataModel();
        table = new JTable(model);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getSelectionModel().addListSelectionListener(new SelectionHandler());
        table.getTableHeader().setReorderingAllowed(false);
        table.addMouseListener(new DblClickHandler(this));
        for (int i = 0; i < table.getColumnCount(); ++i) {
            TableColumn tableColumn = table.getColumnModel().getColumn(i);
            tableColumn.setCellRenderer(new CellRenderer());
            tableColumn.setResizable(false);
        }
        setColumnWidths();
        setRowHeights(); // ADJUST ROW HEIGHTS BEFORE USING IN JScrollPane

        add(new JScrollPane(table), c);

        // SCROLL TO THE END OF THE LIST:
        table.scrollRectToVisible(table.getCellRect(
                table.getRowCount() - 1, 0, true));

        c.gridwidth = 1;
        c.weighty = 0.0;
        buttonAdd.addActionListener(new ActionHandler(buttonHandler, "button_AddEntry_Handler"));
        buttonAdd.setMnemonic(KeyEvent.VK_A);
        add(buttonAdd, c);
        buttonEdit.addActionListener(new ActionHandler(buttonHandler, "button_EditEntry_Handler"));
        buttonEdit.setMnemonic(KeyEvent.VK_E);
        // Edit and Delete start disabled because no row is selected yet; SelectionHandler enables
        // them once a row is selected.
        buttonEdit.setEnabled(false);
        add(buttonEdit, c);
        // REMAINDER on the Delete button ends the button row, so all three buttons share one line.
        c.gridwidth = GridBagConstraints.REMAINDER;
        buttonDelete.addActionListener(new ActionHandler(buttonHandler, "button_DeleteEntry_Handler"));
        buttonDelete.setMnemonic(KeyEvent.VK_D);
        buttonDelete.setEnabled(false);
        add(buttonDelete, c);
    }

    // FIXES THE DATE AND MONEY COLUMN WIDTHS FROM SAMPLE STRINGS:
    private void setColumnWidths() {
        Date testDate = null;
        String dateString = "26 Nov 2005";
        try {
            testDate = Constants.dateShort.parse(dateString);
            // Reformatting through dateShort makes the measured sample use the locale's month
            // abbreviation; if parsing fails, the literal sample is kept.
            dateString = Constants.dateShort.format(testDate);
        } catch (Exception e) {}
        String moneyString = "$90,000.00";
        int dateColumnWidth = 0;
        int moneyColumnWidth = 0;
        Graphics2D graphics = null;
        try {
            graphics = Main.instance.getGraphicsConfiguration().
                    createCompatibleImage(1, 1).createGraphics();
            int width = (int)table.getFont().getStringBounds(dateString,
                    graphics.getFontRenderContext()).getWidth();
            dateColumnWidth = (int)(width * 1.3);
            width = (int)table.getFont().getStringBounds(moneyString,
                    graphics.getFontRenderContext()).getWidth();
            moneyColumnWidth = (int)(width * 1.3);
        } catch (Exception e) {
            // If the main window's graphics configuration or the measuring fails, the columns keep
            // their default widths.
            return;
        }

        // Only the date, debit and credit columns are pinned, each at 1.3 times the measured
        // sample; column 1, the description, absorbs the remaining width.
        TableColumn column = table.getColumnModel().getColumn(0);
        column.setMinWidth(dateColumnWidth); column.setMaxWidth(dateColumnWidth);
        column = table.getColumnModel().getColumn(2);
        column.setMinWidth(moneyColumnWidth); column.setMaxWidth(moneyColumnWidth);
        column = table.getColumnModel().getColumn(3);
        column.setMinWidth(moneyColumnWidth); column.setMaxWidth(moneyColumnWidth);
    }

    // RENDERS EACH ROW ONCE SO THE RENDERER SETS ITS HEIGHT:
    private void setRowHeights() {
        // A separate renderer is used only so that rendering sets each row's height; the panel it
        // returns is discarded.
        CellRenderer cr = new CellRenderer();
        for (int i = 0; i < model.getRowCount(); ++i) {
            // Column 0 in the unselected state is enough, since every column produces the same
            // number of lines per entry.
            cr.getTableCellRendererComponent(table, model.getValueAt(i, 0), false, false, i, 0);
        }
    }
}
