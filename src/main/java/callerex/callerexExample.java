package callerex;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.Vector;

/**
 * A caller's part in short: two images shown through a transition, then a wait on text, on
 * buttons and on a cell click. Arguments: two image files and an effect name (default _fadein).
 */
public class callerexExample {

	static callerexDisplay display;
	static JongScripter js = new JongScripter();

	public static void main(String[] args){
		Frame frame = new Frame("callerex");
		display = new callerexDisplay(800,600);
		frame.add(display);
		frame.addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent we){
				System.exit(0);
			}
		});
		frame.pack();
		frame.setVisible(true);
		display.requestFocus();

		for(int n=0;n<2;n++){
			if(!display.setCellImage(n, args[n])){
				System.out.println("can't load "+args[n]);
				System.exit(1);
			}
		}
		display.setCellPosition(1, display.getPositionCode("_center"), display.getPositionCode("_lower"));
		display.setTransColor(1, 0, 0, 0);
		String effect = args.length>2 ? args[2] : "_fadein";
		display.transitionDisplay("11", display.getTransitionCode(effect), js);
		waitDisplay();

		display.drawText("Press a key or click.");
		waitDisplay();
		System.out.println("presskey="+display.presskey);

		Vector<String> labels = new Vector<String>(Arrays.asList("one","two","three"));
		display.setButtonParam(labels);
		waitDisplay();
		System.out.println("button="+labels.get(display.buttonvalue));

		display.cellClick();
		waitDisplay();
		System.out.println("cell="+display.cellvalue);
		System.exit(0);
	}

	static void waitDisplay(){
		while(display.commandCode!=0)
			js.waitMiliSec(50);
	}
}
