/*
 * Lets the user edit the three discrimination levels that split the spectrum chart into four
 * bands, each drawn by one IntervalMarker. Clicking builds a small form prefilled from the current
 * marker boundaries and shows it in an OK/Cancel dialog through the shared user interface object.
 * The dialog repeats until the input passes both the format and the range checks, or until the
 * user closes or cancels it. Accepted values are written into the shared marker array, which moves
 * the borders between adjacent bands.
 */
package cz.pellero.userinterface.spectrum;

import cz.pellero.userinterface.RadonViewGraphicalUserInterface;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jfree.chart.plot.IntervalMarker;

public class DiscriminationLevelsButtonActionListener implements ActionListener
{
    RadonViewGraphicalUserInterface source;
    /**
     * Expected to hold at least four markers in band order, because the method reads the end
     * values of markers 0 to 2 and sets the boundaries of markers 0 to 3.
     */
    IntervalMarker[] discriminationLevelMarkers;

    public DiscriminationLevelsButtonActionListener(RadonViewGraphicalUserInterface source, IntervalMarker[] discriminationLevelMarkers)
    {
        this.source = source;
        this.discriminationLevelMarkers = discriminationLevelMarkers;
    }

    public void actionPerformed(ActionEvent e)
    {
        JPanel discriminationLevelsPanel = new JPanel(new GridBagLayout());
        GridBagConstraints layoutConstraints = new GridBagConstraints()
        {{
            ipadx = 10;
            ipady = 5;
        }};
        // One field per boundary. Field i starts with the end value of marker i, cut to an int,
        // which is the border between band i and band i+1.
        JTextField[] textFields = new JTextField[3];
        for (int i = 0; i < textFields.length; i++)
        {
            layoutConstraints.gridy = i;
            layoutConstraints.gridx = 0;
            discriminationLevelsPanel.add(new JLabel("d" + (i + 1)), layoutConstraints);
            textFields[i] = new JTextField(Integer.toString((int) discriminationLevelMarkers[i].getEndValue()), 3)
            {{
                setHorizontalAlignment(JTextField.CENTER);
            }};
            layoutConstraints.gridx = 1;
            discriminationLevelsPanel.add(textFields[i], layoutConstraints);
        }

        boolean areDiscriminationLevelValuesValid;
        // The panel and its fields are built once, outside the loop, so a failed attempt shows the
        // dialog again with the user's last input kept.
        do
        {
            areDiscriminationLevelValuesValid = true;
            int dialogResult = source.showOKCancelDialog("Discrimination levels", discriminationLevelsPanel);

            // dialog was closed or cancelled, skip the whole cycle
            if (dialogResult == -1 || dialogResult == 1)
            {
                return;
            }

            // test number format
            for (int i = 0; i < textFields.length; i++)
            {
                if (!textFields[i].getText().matches("^\\d{1,9}$"))
                {
                    source.showErrorMessage("Wrong discrimination level format", "The value of discrimination level #" + (i + 1) + " is not an integer.");
                    areDiscriminationLevelValuesValid = false;
                }
            }

            if (areDiscriminationLevelValuesValid)
            {
                int[] discriminationLevelValues = new int[textFields.length];
                for (int i = 0; i < textFields.length; i++)
                {
                    discriminationLevelValues[i] = Integer.parseInt(textFields[i].getText());
                }

                // test value bounds
                if (discriminationLevelValues[0] >= discriminationLevelValues[1])
                {
                    source.showErrorMessage("Wrong discrimination level", "First discrimination level should be less than the second.");
                    areDiscriminationLevelValuesValid = false;
                }
                else if (discriminationLevelValues[1] >= discriminationLevelValues[2])
                {
                    source.showErrorMessage("Wrong discrimination level", "Second discrimination level should be less than the third.");
                    areDiscriminationLevelValuesValid = false;
                }
                else if (discriminationLevelValues[0] <= 1)
                {
                    source.showErrorMessage("Wrong discrimination level", "First discrimination level can't be less than 2.");
                    areDiscriminationLevelValuesValid = false;
                }
                else if (discriminationLevelValues[2] >= 100)
                {
                    source.showErrorMessage("Wrong discrimination level", "Third discrimination level can't be greater than 99.");
                    areDiscriminationLevelValuesValid = false;
                }
                else
                {
                    // Each value is both the end of one band and the start of the next. With 5,
                    // 20, 60 the bands become marker 0 ending at 5, marker 1 from 5 to 20, marker
                    // 2 from 20 to 60, and marker 3 starting at 60.
                    discriminationLevelMarkers[0].setEndValue(discriminationLevelValues[0]);
                    discriminationLevelMarkers[1].setStartValue(discriminationLevelValues[0]);
                    discriminationLevelMarkers[1].setEndValue(discriminationLevelValues[1]);
                    discriminationLevelMarkers[2].setStartValue(discriminationLevelValues[1]);
                    discriminationLevelMarkers[2].setEndValue(discriminationLevelValues[2]);
                    discriminationLevelMarkers[3].setStartValue(discriminationLevelValues[2]);
                }
            }
        }
        // repeat the whole cycle if data were not provided correctly
        while (!areDiscriminationLevelValuesValid);
    }
}
