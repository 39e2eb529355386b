package callerex;

/**
 * The caller's scripter, as far as callerexDisplay uses it: it paces the frames of every
 * transition effect.
 */
public class JongScripter {

	/**
	 * Waits w milliseconds. An interruption ends the wait early.
	 */
	public void waitMiliSec(int w){
		try{
			Thread.sleep(w);
		}catch(InterruptedException ie){
		}
	}
}
