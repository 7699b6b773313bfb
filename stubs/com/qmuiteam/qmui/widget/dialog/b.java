// Stand-in for the QMUI dialog action holder: b.a hears which action of which dialog was clicked.
package com.qmuiteam.qmui.widget.dialog;

public class b {

    public interface a {
        void a(com.qmuiteam.qmui.widget.dialog.a dialog, int index);
    }
}
