package sum.jli.instrumentor;

import java.util.EventObject;

/**
 * An event class for license checker 
 *
 */
public class LCEvent extends EventObject {

	LCEvent(Object source) {
		super (source);
	}
}
