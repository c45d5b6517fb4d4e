/*
 * Passes each slider change event unchanged to jSlider1_stateChanged on the QuariVia frame given
 * at construction.
 */
package quarivia;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class Slider1ChangeListener implements ChangeListener
{
	private QuariVia frame;
	
	Slider1ChangeListener(QuariVia e)
	{
		frame = e;
	}
	
	public void stateChanged(ChangeEvent e)
	{
		frame.jSlider1_stateChanged(e);
	}
	
}
