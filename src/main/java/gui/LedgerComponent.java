/*
 * Shows an account tree built from the ledger's data model, with Add, Edit and Delete buttons
 * under it. SelectionHandler enables the buttons to match the selected node: Edit for an account,
 * Delete for an account with no entries or for a custom account type with no accounts.
 * Double-clicking an account asks Main to display it. The button handlers open AccountDialog or
 * remove the selection through the open database. All handlers share the tree field and read the
 * current selection from it, not from their events.
 */
package gui;

import finance.Account;
import finance.AccountType;
import finance.Ledger;

import gui.dialog.AccountDialog;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public final class LedgerComponent extends JPanel
{

	/**
	 * The ledger whose data model feeds the tree; SelectionHandler also scans its accounts to
	 * decide whether an account type may be deleted.
	 */
	Ledger ledger = null;
	JTree  tree   = null;

	private JButton buttonAdd    = new JButton("Add Account");
	private JButton buttonEdit   = new JButton("Edit Account");
	private JButton buttonDelete = new JButton("Delete Account");

	public LedgerComponent(Ledger led)
	{
		ledger = led;

		setLayout(new GridBagLayout());

		GridBagConstraints con = new GridBagConstraints();

		/* JTree view */

		tree = new JTree(ledger.getDataModel());
		// Single selection is needed because every handler acts only on getSelectionPath(), the
		// one selected path.
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.addTreeSelectionListener(new SelectionHandler());
		tree.addMouseListener(new DblClickHandler(tree));
		// The root node is not shown; handlers treat a node that is neither an account nor an
		// account type as nothing to act on.
		tree.setRootVisible(false);

		// The scroll pane fills the first row alone (REMAINDER) and takes all extra vertical space
		// (weighty 1), so the tree grows with the panel.
		con.fill      = GridBagConstraints.BOTH;
		con.anchor    = GridBagConstraints.NORTHWEST;
		con.weightx   = 1.0D;
		con.gridwidth = GridBagConstraints.REMAINDER;
		con.weighty   = 1.0D;

		this.add(new JScrollPane(tree), con);

		/* Control Buttons */

		con.gridwidth = 1;
		// The buttons share the next row with no vertical weight, so they keep their preferred
		// height below the tree.
		con.weighty   = 0;

		// Set handlers
		ButtonHandler handler = new ButtonHandler();
		// Each string matches a ButtonHandler method name, so renaming one of those methods means
		// changing the string here too.
		buttonAdd.addActionListener(      new ActionHandler(handler, "button_AddAccount_Handler"   ));
		buttonEdit.addActionListener(     new ActionHandler(handler, "button_EditAccount_Handler"  ));
		buttonDelete.addActionListener(   new ActionHandler(handler, "button_DeleteAccount_Handler"));

		this.add(buttonAdd,  con);
		// Edit and Delete start disabled because nothing is selected yet; SelectionHandler enables
		// them.
		buttonEdit.setEnabled(false);
		this.add(buttonEdit, con);
		// Only the last button ends the row.
		con.gridwidth = GridBagConstraints.REMAINDER;
		buttonDelete.setEnabled(false);
		this.add(buttonDelete, con);
	}

	/**
	 * Static, so it keeps its own tree reference and reaches the frame through Main.instance.
	 */
	private static class DblClickHandler extends MouseAdapter
	{

		JTree tree;

		DblClickHandler(final JTree ltree)
		{ tree = ltree; }

		@Override
		public void mousePressed(final MouseEvent eve)
		{
			// Process double click
			if(eve.getClickCount() < 2)
				return;

			// Uses the node under the pointer rather than the selection, so a double click on
			// empty space gives null and does nothing.
			TreePath path = tree.getPathForLocation(eve.getX(), eve.getY());
			if(path == null)
				return;

			Object node = path.getLastPathComponent();
			if(!(node instanceof Ledger.AccountNode))
				return;

			Main.instance.displayAccount(((Ledger.AccountNode)node).getData());
		}

	}

	private class SelectionHandler implements TreeSelectionListener
	{

		/**
		 * Recomputes both button states from scratch on each selection change; with no selection,
		 * or a node of another kind, both flags stay false and both buttons end disabled.
		 */
		public void valueChanged(final TreeSelectionEvent eve)
		{
			TreePath path = tree.getSelectionPath();

			// Both flags start false and the delete label is reset, so a label set for an earlier
			// account type selection does not linger.
			boolean edit   = false;
			boolean delete = false;

			// Button for delete is changed depending upon selection
			buttonDelete.setText("Delete Account");

			// Enable/Disable Buttons
			if(path != null)
			{
				// Get selected node
				Object selection = path.getLastPathComponent();

				if(selection instanceof Ledger.AccountNode)
				{
					// Edit is enabled when an account is selected
					Account acc = ((Ledger.AccountNode)selection).getData();

					edit = true;

					// Delete is only enabled when the account has no journal entries
					if(acc.getEntries().size() == 0)
						delete = true;
				}
				else if(selection instanceof Ledger.AccountTypeNode)
				{
					// When an account type is selected, delete is enabled only
					// if it is not a default account type, and if there are no
					// accounts of that type

					AccountType type = ((Ledger.AccountTypeNode)selection).getData();

					// Delete starts enabled and either loop below can clear it. Default types are
					// matched by name, so a type named like an entry of AccountType.getList()
					// stays blocked even with no accounts; accounts are matched to the type by
					// reference.
					delete = true;

					// Disable delete for default account types
					for(AccountType defType : AccountType.getList())
						if(defType.getName().equals(type.getName()))
							delete = false;

					// Disable delete if there are any accounts of this type
					for(Account acc : ledger.getAccounts())
						if(acc.getType() == type)
						{
							delete = false;
							break;
						}

					// The label changes only when deletion is allowed; a blocked type keeps the
					// disabled "Delete Account" text.
					if(delete)
						buttonDelete.setText("Delete Account Type");
				}
			}

			buttonEdit.setEnabled(  edit   );
			buttonDelete.setEnabled(delete);
		}

	}

	private class ButtonHandler
	{

		/**
		 * Preselects a type for the dialog: the selected type itself, or the type of the selected
		 * account; with no selection or another node kind, the dialog opens with no type given.
		 */
		public void button_AddAccount_Handler(final ActionEvent eve)
		{
			TreePath path = tree.getSelectionPath();

			// Display a dialog for adding an account
			if(path != null)
			{
				Object selection = path.getLastPathComponent();
				if(selection instanceof Ledger.AccountTypeNode)
					AccountDialog.showAdd(((Ledger.AccountTypeNode)selection).getData());
				else if(selection instanceof Ledger.AccountNode)
					AccountDialog.showAdd(((Ledger.AccountNode)selection).getData().getType());
				else
					AccountDialog.showAdd();
			}
			else
				AccountDialog.showAdd();
		}

		public void button_EditAccount_Handler(final ActionEvent eve)
		{
			TreePath path = tree.getSelectionPath();

			// Display a dialog for editing an account
			if(path != null)
			{
				Object selection = path.getLastPathComponent();
				if(selection instanceof Ledger.AccountNode)
					AccountDialog.showEdit(((Ledger.AccountNode)selection).getData());
			}
		}

		/**
		 * Both branches ask for confirmation first, and any answer other than Yes, including
		 * closing the dialog, cancels. Removal goes through the open database from Main.getDB(),
		 * not through the ledger field.
		 */
		public void button_DeleteAccount_Handler(final ActionEvent eve)
		{
			TreePath path = tree.getSelectionPath();
			if(path == null)
				return;

			Object selection = path.getLastPathComponent();
			if(selection instanceof Ledger.AccountNode)
			{
				Account acc = ((Ledger.AccountNode)selection).getData();

				// Confirm deletion
				if(JOptionPane.showConfirmDialog(
					Main.instance,
					"Are you sure you want to delete the selected account?",
					"Confirm Delete",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
					return;

				Main.getDB().removeAccount(acc);
			}
			else if(selection instanceof Ledger.AccountTypeNode)
			{
				AccountType type = ((Ledger.AccountTypeNode)selection).getData();

				// Confirm deletion
				if(JOptionPane.showConfirmDialog(
					Main.instance,
					"Are you sure you want to delete the selected account type?",
					"Confirm Delete",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
					return;

				Main.getDB().removeAccountType(type);
			}
		}

	}

}
