package cz.pellero.utility;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * Helpers for dialogs.
 */
public class JDialog {

    /**
     * Lets the Escape key close the dialog.
     *
     * @param dialog dialog to be closed by Escape
     */
    public static void disposeOnEscapeKey(final javax.swing.JDialog dialog) {

        dialog.getRootPane().registerKeyboardAction(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                dialog.dispose();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

}
