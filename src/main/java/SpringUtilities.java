import java.awt.Component;
import java.awt.Container;

import javax.swing.Spring;
import javax.swing.SpringLayout;

/**
 * Grid layout helper for containers that use SpringLayout.
 */
public class SpringUtilities
{
	/**
	 * Lays the children out as a rows x cols grid in the order added: each column as wide as
	 * its widest cell, each row as tall as its tallest, starting at initX/initY with xPad/yPad
	 * between cells, and sizes the parent to fit.
	 */
	public static void makeCompactGrid(Container parent, int rows, int cols,
					   int initX, int initY, int xPad, int yPad)
	{
		SpringLayout layout = (SpringLayout) parent.getLayout();

		Spring x = Spring.constant(initX);
		for (int c = 0; c < cols; c++)
		{
			Spring width = Spring.constant(0);
			for (int r = 0; r < rows; r++)
				width = Spring.max(width, cell(parent, layout, r, c, cols).getWidth());
			for (int r = 0; r < rows; r++)
			{
				SpringLayout.Constraints cons = cell(parent, layout, r, c, cols);
				cons.setX(x);
				cons.setWidth(width);
			}
			x = Spring.sum(x, Spring.sum(width, Spring.constant(xPad)));
		}

		Spring y = Spring.constant(initY);
		for (int r = 0; r < rows; r++)
		{
			Spring height = Spring.constant(0);
			for (int c = 0; c < cols; c++)
				height = Spring.max(height, cell(parent, layout, r, c, cols).getHeight());
			for (int c = 0; c < cols; c++)
			{
				SpringLayout.Constraints cons = cell(parent, layout, r, c, cols);
				cons.setY(y);
				cons.setHeight(height);
			}
			y = Spring.sum(y, Spring.sum(height, Spring.constant(yPad)));
		}

		// the last pad is the right and bottom margin
		SpringLayout.Constraints pCons = layout.getConstraints(parent);
		pCons.setConstraint(SpringLayout.EAST, x);
		pCons.setConstraint(SpringLayout.SOUTH, y);
	}

	private static SpringLayout.Constraints cell(Container parent, SpringLayout layout,
						    int row, int col, int cols)
	{
		Component c = parent.getComponent(row * cols + col);
		return layout.getConstraints(c);
	}
}
