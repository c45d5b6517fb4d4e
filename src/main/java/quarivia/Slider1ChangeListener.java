package quarivia;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class Slider1ChangeListener implements ChangeListener
{
	private quariviaMain frame;
	
	Slider1ChangeListener(quariviaMain e)
	{
		frame = e;
	}
	
	public void stateChanged(ChangeEvent e)
	{
		frame.jSlider1_stateChanged(e);
	}
	
}
