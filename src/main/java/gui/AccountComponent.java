/*
 * Shows one account's entries in a single-selection JTable inside a scroll pane, scrolled to the
 * last row. Each column gets its own renderer. The renderer takes the row's AccountEntry and picks
 * the field to show from the column index, striping the rows and marking a balance whose type
 * differs from the entry's balance type. The date and money columns are pinned to widths measured
 * from sample strings in the table font, so the description column takes the remaining space.
 */
package gui;

import finance.Account;
import finance.AccountEntry;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.SystemColor;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * This is the GUI representation of an Account, showing
 * its entries and running balance in a table.
 */

public final class AccountComponent extends JPanel {
    /**
     * One label is reused for every cell of its column, so each call must reset the border,
     * background, alignment and text, or values from the previous cell would carry over.
     */
    private static class CellRenderer extends JLabel implements TableCellRenderer {
        /**
         * The selected and unselected borders are both one pixel at top and bottom, so selecting a
         * row does not shift its text.
         */
        protected static Border selectedBorder = BorderFactory.createMatteBorder(
                1, 0, 1, 0, SystemColor.textHighlight);
        protected static Border unselectedBorder = BorderFactory.createEmptyBorder(
                1, 0, 1, 0);
        public CellRenderer() {
            setOpaque(true);
        }
        public Component getTableCellRendererComponent(JTable table,
                Object value, boolean isSelected, boolean hasFocus, int row, int col) {
            // COMMON PROPS:
            if (isSelected)
                setBorder(selectedBorder);
            else
                setBorder(unselectedBorder);
            // The stripe is set before the switch so that the balance column's abnormal color can
            // override it for this cell only.
            setBackground((row % 2 == 0) ? Constants.bgRowEven : Constants.bgRowOdd);
            setFont(table.getFont());
            // The debit, credit and balance columns are right-aligned.
            if (col >= Account.DataModel.DEBIT_COL)
                setHorizontalAlignment(RIGHT);
            else
                setHorizontalAlignment(LEFT);

            // INDIVIDUAL PROPS:
            if (value instanceof AccountEntry) {
                AccountEntry accountEntry = (AccountEntry)value;
                switch (col) {
                    case Account.DataModel.DATE_COL:
                        setText(Constants.dateShort.format(accountEntry.getDate())); break;
                    case Account.DataModel.DESC_COL:
                        setText(accountEntry.getDescription()); break;
                    case Account.DataModel.DEBIT_COL:
                        setText(accountEntry.getDebit()); break;
                    case Account.DataModel.CREDIT_COL:
                        setText(accountEntry.getCredit()); break;
                    case Account.DataModel.BALANCE_COL:
                        // A balance whose type differs from the entry's balance type gets the
                        // abnormal background; otherwise the stripe set above stays.
                        if (accountEntry.getBalanceType() != accountEntry.getBalance().getType())
                            setBackground(Constants.bgBalanceAbnormal);
                        setText(accountEntry.getBalanceString());
                        break;
                    default:
                        setText(""); break;
                }
            }
            else
                setText("");

            return this;
        }
    }

    JTable table = null;
    Account account = null;

    public AccountComponent(Account acc) {
        this.account = acc;

        // A 1x1 grid makes the scroll pane fill the whole panel.
        setLayout(new GridLayout(1, 1));
        table = new JTable(acc.getDataModel());
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The renderer switches on the view column index, which matches the model's column
        // constants only while the columns stay in place.
        table.getTableHeader().setReorderingAllowed(false);
        for (int i = 0; i < table.getColumnCount(); ++i) {
            TableColumn tableColumn = table.getColumnModel().getColumn(i);
            tableColumn.setCellRenderer(new CellRenderer());
            tableColumn.setResizable(false);
        }
        setColumnWidths();

        add(new JScrollPane(table));

        // SCROLL TO THE END OF THE LIST:
        table.scrollRectToVisible(table.getCellRect(
                table.getRowCount() - 1, 0, true));
    }

    // FIXES THE DATE AND MONEY COLUMN WIDTHS FROM SAMPLE STRINGS:
    private void setColumnWidths() {
        Date testDate = null;
        // The sample is parsed and then reformatted with dateShort, so the measured text uses the
        // current locale's month abbreviation. If parsing fails, the literal sample is measured
        // instead.
        String dateString = "26 Nov 2005";
        try {
            testDate = Constants.dateShort.parse(dateString);
            dateString = Constants.dateShort.format(testDate);
        } catch (Exception e) {}
        String moneyString = "$90,000.00";
        int dateColumnWidth = 0;
        int moneyColumnWidth = 0;
        Graphics2D graphics = null;
        try {
            // A 1x1 image from the main window's graphics configuration supplies a font render
            // context for measuring. If this step or the measuring fails, the method returns and
            // the columns keep their default widths.
            graphics = Main.instance.getGraphicsConfiguration().createCompatibleImage(1, 1).createGraphics();
            int width = (int)table.getFont().getStringBounds(dateString,
                    graphics.getFontRenderContext()).getWidth();
            // A 30% margin is added: a sample that measures 80 pixels gives a 104-pixel column.
            dateColumnWidth = (int)(width * 1.3);
            width = (int)table.getFont().getStringBounds(moneyString,
                    graphics.getFontRenderContext()).getWidth();
            moneyColumnWidth = (int)(width * 1.3);
        } catch (Exception e) {
            return;
        }

        // Equal minimum and maximum pin the width; only the description column stretches.
        TableColumn column = table.getColumnModel().getColumn(Account.DataModel.DATE_COL);
        column.setMinWidth(dateColumnWidth); column.setMaxWidth(dateColumnWidth);
        column = table.getColumnModel().getColumn(Account.DataModel.DEBIT_COL);
        column.setMinWidth(moneyColumnWidth); column.setMaxWidth(moneyColumnWidth);
        column = table.getColumnModel().getColumn(Account.DataModel.CREDIT_COL);
        column.setMinWidth(moneyColumnWidth); column.setMaxWidth(moneyColumnWidth);
        column = table.getColumnModel().getColumn(Account.DataModel.BALANCE_COL);
        column.setMinWidth(moneyColumnWidth); column.setMaxWidth(moneyColumnWidth);
    }
}
