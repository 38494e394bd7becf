/*
 * Holds the list of accounts and a Swing tree model whose root has one child per account type and,
 * under each, that type's accounts sorted by name. An account type must be added before any
 * account of that type, because addAccount finds the parent node by type name. Both node classes
 * register themselves in static maps, keyed by type name and by account ID, which the remove
 * methods use to find nodes; every Ledger shares these maps. Each account node listens to its
 * account's table model and asks the tree model to refresh its label whenever entries change.
 */
package finance;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;

/**
 Ledger keeps the accounts and a tree model of them.  Each account is a subnode of the applicable
 {@link finance.AccountType} node within the tree.
 */

public final class Ledger {

    public static class AccountTypeNode extends DefaultMutableTreeNode {
        /**
         * Static lookup from type name to node, filled by the constructor; a second type with the
         * same name replaces the earlier mapping.
         */
        static TreeMap<String,AccountTypeNode> map = new TreeMap<String,AccountTypeNode>();
        AccountType data = null;
        private AccountTypeNode(AccountType data) {
            this.data = data;
            map.put(this.data.getName(), this);
        }
        public AccountType getData() {
            return data;
        }
        public boolean isLeaf() {
            return false;
        }
        public String toString() {
            return data.getName();
        }
    }

    public static class AccountNode extends DefaultMutableTreeNode implements TableModelListener {
        static TreeMap<Integer,AccountNode> map = new TreeMap<Integer,AccountNode>();
        private Ledger ledger = null;
        private Account data = null;
        private AccountNode(Ledger ledger, Account data) {
            this.ledger = ledger;
            this.data = data;
            map.put(this.data.getID(), this);
            // Subscribing here is what keeps the balance in the tree label current; removeAccount
            // undoes it.
            this.data.getDataModel().addTableModelListener(this);
        }
        public Account getData() {
            return data;
        }
        public boolean isLeaf() {
            return true;
        }
        public String toString() {
            // Example: a balance of 12.5 of CREDIT type, on an account whose normal balance is
            // DEBIT, prints (12.50). With number 101 and name Cash the label reads "101  [Cash]
            // Balance: (12.50)", and with an empty number it reads "Cash  [Balance: (12.50)]".
            String s = String.format("%.2f", data.getBalance().getValue());
            if (data.getBalance().getType() != data.getType().getNormalBalance())
                s = "(" + s + ")";
            if ("".equals(data.getNumber()))
                return String.format("%s  [Balance: %s]", data.getName(), s);
            else
                return String.format("%s  [%s]  Balance: %s", data.getNumber(), data.getName(), s);
        }

        // ////////
        // from @TableModelListener:
        public void tableChanged(TableModelEvent e) {
            // nodeChanged only refreshes this node's label, so a new balance shows without
            // rebuilding the tree.
            ledger.dataModel.nodeChanged(this);
        }
    }

    /**
     * The root is a plain unnamed node. With false, leaf status comes from isLeaf, which the node
     * classes override so that a type node shows as a folder even when it is empty.
     */
    DefaultTreeModel dataModel =
            new DefaultTreeModel(new DefaultMutableTreeNode(), false);
    private LinkedList<Account> accounts = new LinkedList<Account>();
    private FinancialDatabase DB = null;

    // ////////////////////////
    // CORE FUNCTIONS:
    Ledger(FinancialDatabase db) {
        this.DB = db;
    }

    public List<Account> getAccounts() {
        // A read-only view: it follows later adds and removes, but callers cannot change the list
        // through it.
        return Collections.unmodifiableList(accounts);
    }

    // ////////
    // ACCOUNT TYPE FUNCTIONS:
    void addAccountType(AccountType accountType) {
        DefaultMutableTreeNode root =
                (DefaultMutableTreeNode) dataModel.getRoot();
        dataModel.insertNodeInto(new AccountTypeNode(accountType),
                root, dataModel.getChildCount(root));
    }

    void removeAccountType(AccountType accountType) {
        AccountTypeNode accountTypeNode =
                AccountTypeNode.map.get(accountType.getName());
        dataModel.removeNodeFromParent(accountTypeNode);
        AccountTypeNode.map.remove(accountType.getName());
    }

    // ////////
    // ACCOUNT FUNCTIONS:
    void addOrUpdate(Account account) {
        if (account == null) return;

        // Removing by ID first drops the old node, listener and map entry; adding then sorts by
        // the possibly changed name and type. In the reverse order, the removal would find the old
        // list entry but the new node in the map.
        removeAccount(account.getID());
        addAccount(account);
    }

    void addAccount(Account account) {
        accounts.add(account);
        AccountTypeNode typeNode =
                AccountTypeNode.map.get(account.getType().getName());
        AccountNode accountNode = new AccountNode(this, account);
        int insertIndex = insertIndex(typeNode, accountNode);
        dataModel.insertNodeInto(accountNode, typeNode, insertIndex);
    }

    /**
     * Returns the position before the first account child whose name is equal to or after the new
     * name, using case-sensitive String.compareTo. For example, with children Bank and Rent, Cash
     * gets index 1, and a name equal to an existing one goes before it.
     */
    private int insertIndex(TreeNode parent, AccountNode accountNode) {
        int insertIndex = 0;
        for (int i = 0; i < parent.getChildCount(); ++i) {
            if (parent.getChildAt(i) instanceof AccountNode) {
                AccountNode accountNode2 = (AccountNode)parent.getChildAt(i);
                if (accountNode2.data.getName().compareTo(
                        accountNode.data.getName()) >= 0)
                    return insertIndex;
                insertIndex++;
            }
        }
        return insertIndex;
    }

    void removeAccount(Account account) {
        accounts.remove(account);
        AccountNode accountNode = AccountNode.map.get(account.getID());
        dataModel.removeNodeFromParent(accountNode);
        // Detaching the listener stops later entry changes from refreshing a node that is no
        // longer in the tree.
        account.getDataModel().removeTableModelListener(accountNode);
        AccountNode.map.remove(account.getID());
    }

    /**
     * Only the first account with this ID is removed, and an unknown ID does nothing.
     */
    void removeAccount(int accountID) {
        for (Account account : accounts) {
            if (account.getID() == accountID) {
                removeAccount(account);
                // Breaking at once is required: removeAccount has changed the list, and continuing
                // the for-each loop would throw ConcurrentModificationException.
                break;
            }
        }
    }

    // ////////
    // GETTER FUNCTIONS:
    public TreeModel getDataModel() {
        return dataModel;
    }
}
