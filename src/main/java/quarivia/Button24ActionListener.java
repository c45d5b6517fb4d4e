/*
 * Forwards each action event unchanged to jButton24_actionPerformed on the QuariVia frame passed
 * to the constructor.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class Button24ActionListener implements ActionListener
{
	private QuariVia frame;
	
	Button24ActionListener(QuariVia e)
	{
		frame = e;
	}
	
	public void actionPerformed(ActionEvent e)
	{
		frame.jButton24_actionPerformed(e);
	}
	
}
