/*
 * Tab header made of a title label and a close button; both look up their tab in the pane on every
 * use instead of storing an index, so they stay correct after other tabs move.
 */
package cz.pellero.userinterface;

import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Tab component with the title of its tab and a button which closes the tab.
 *
 */
public class CloseableTabTitle extends JPanel {
    
    public CloseableTabTitle(final JTabbedPane tabbedPane) {
        super(new FlowLayout(FlowLayout.LEFT, 0, 0));
        setOpaque(false);
        
        // the title is read from the tab this component stands in
        add(new JLabel() {
            {
                setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
            }
            
            @Override
            public String getText() {
                // -1 means this panel is not yet, or no longer, a tab component; a null text then
                // leaves the label blank.
                int index = tabbedPane.indexOfTabComponent(CloseableTabTitle.this);
                return index == -1 ? null : tabbedPane.getTitleAt(index);
            }
        });
        
        add(new JButton("×") {
            {
                setToolTipText("Close this tab");
                setMargin(new Insets(0, 3, 0, 3));
                // Unfocusable, borderless and unfilled, the button shows only its glyph and does
                // not take focus from the tab.
                setFocusable(false);
                setBorderPainted(false);
                setContentAreaFilled(false);
                addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent event) {
                        int index = tabbedPane.indexOfTabComponent(CloseableTabTitle.this);
                        // Guards a click arriving after the tab is already gone.
                        if (index != -1) {
                            tabbedPane.remove(index);
                        }
                    }
                });
            }
        });
    }
}
