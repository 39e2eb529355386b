/*
 * Tracks pointer movement over a callerexDisplay: during a 2014 button wait with no transition
 * running, it moves the hover highlight to the button under the pointer and redraws.
 */
package callerex;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

final class callerexDisplayMouseMotionListener implements MouseMotionListener{

	final callerexDisplay owner;

	callerexDisplayMouseMotionListener(callerexDisplay owner) {
		this.owner = owner;
	}

	@Override
	public void mouseDragged(MouseEvent me) {
	}

	@Override
	public void mouseMoved(MouseEvent me) {

		if(owner.busy) return;
		if(owner.commandCode==2014){
			owner.mouseX = me.getX();
			owner.mouseY = me.getY();
			owner.overd = owner.checkButtonClick(owner.mouseX,owner.mouseY);
			owner.drawButtons(owner.gdb01);
			owner.repaint();
		}

	}
}
