// Stand-in for the QMUI dialog action holder: its ActionListener hears which action of which dialog was clicked.
package com.qmuiteam.qmui.widget.dialog;

public class QMUIDialogAction {

    public interface ActionListener {
        void onClick(QMUIDialog dialog, int index);
    }
}
