/*
 * Forwards each action event unchanged to jButton9_actionPerformed on the QuariVia frame passed to
 * the constructor.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class Button9ActionListener implements ActionListener
{
	private QuariVia frame;
	
	Button9ActionListener(QuariVia e)
	{
		frame = e;
	}
	
	public void actionPerformed(ActionEvent e)
	{
		frame.jButton9_actionPerformed(e);
	}
	
}
