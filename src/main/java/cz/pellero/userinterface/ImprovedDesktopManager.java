/*
 * Pushes a dragged internal frame back toward the desktop pane's bounds before the default manager
 * moves it, and tiles all non-iconified frames of a desktop into a near-square grid. The tiling
 * resizes each frame through the desktop's installed manager and makes it visible.
 */
package cz.pellero.userinterface;

import java.awt.Dimension;

import javax.swing.DefaultDesktopManager;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;

/**
 * Desktop manager that keeps internal frames inside the desktop pane.
 *
 */
public class ImprovedDesktopManager extends DefaultDesktopManager
{
    /**
     * @param f The component being dragged
     * @param newX The X coordinate of the left side of component
     * @param newY The Y coordinate of the top of the component
     */
     @Override
    public void dragFrame(JComponent f, int newX, int newY)
    { 
        // Other components are moved with their coordinates unchanged.
        if (f instanceof JInternalFrame)
        {
            JInternalFrame frame = (JInternalFrame) f;
             
            JDesktopPane desktop = frame.getDesktopPane();
            Dimension d = desktop.getSize();
            if (newX < 0) //off the left side
            { 
                newX = 0;
            }
            else if (newX+frame.getWidth() > d.width) //off the right side
            { 
                newX = d.width - frame.getWidth();
            }
                             
            if (newY < 0) //off the top
            { 
                newY = 0;
            }
            else if (newY+frame.getHeight() > d.height) //off the bottom
            { 
                newY = d.height - frame.getHeight();
            }
        }
         
        super.dragFrame(f, newX, newY);
    }
     
    public static void alignInternalFrames(JDesktopPane jDesktopPane) {
        JInternalFrame[] openedFrames = jDesktopPane.getAllFrames();

        // Non-iconified frames are compacted into the front of the same array, and entries after
        // countOfOpenFrames are ignored.
        int countOfOpenFrames = 0;
        for (JInternalFrame frame : openedFrames) {
            if (!frame.isIcon()) {
                openedFrames[countOfOpenFrames++] = frame;
            }
        }

        // Returning here also avoids dividing by a zero column count below.
        if (countOfOpenFrames == 0) {
            return;
        }

        // The grid starts at floor(sqrt(n)) squared and then gains a column and, if still short, a
        // row: 5 frames give 2x2=4 and then 2 rows by 3 columns, while 7 frames give 2x3=6 and
        // then 3x3.
        int numberOfRows = (int) Math.sqrt(countOfOpenFrames);
        int numberOfColumns = (int) Math.sqrt(countOfOpenFrames);

        if ((numberOfRows * numberOfColumns) < countOfOpenFrames) {
            numberOfColumns++;

            if ((numberOfRows * numberOfColumns) < countOfOpenFrames) {
                numberOfRows++;
            }
        }

        Dimension d = jDesktopPane.getSize();
        int width = d.width / numberOfColumns;
        // 25 pixels of the pane's height are kept out of the tiling, and pixels left over from
        // integer division stay unused.
        int height = (d.height - 25) / numberOfRows;
        int x = 0;
        int y = 0;

        for (int i = 0; i < numberOfRows; i++) {
            // The index bound leaves the last row partly empty, so 5 frames fill 3 cells and then
            // 2.
            for (int j = 0; j < numberOfColumns && ((i * numberOfColumns) + j) < countOfOpenFrames; j++) {
                // Frames are taken from the end of the compacted list, so the last kept frame
                // lands top-left.
                JInternalFrame frame = openedFrames[countOfOpenFrames - (i * numberOfColumns + j) - 1];

                jDesktopPane.getDesktopManager().resizeFrame(frame, x, y, width, height);
                frame.setVisible(true);
                x += width;
            }

            y += height;
            x = 0;
        }
    }
}
