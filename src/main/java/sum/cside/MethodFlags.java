package sum.cside;

import java.util.HashMap;

/**
 * Trace flags by method.
 */

public class MethodFlags
{

	HashMap<MO, Boolean> flags;

	/**
	 * Construct a new HashMap of trace flags
	 */
	protected MethodFlags()
	{
		flags = new HashMap<MO, Boolean>();
	}

	/**
	 * Activate trace flag for target method
	 * @param mo method
	 */
	protected void enable( MO mo )
	{
		flags.put( mo, true );
	}

	/**
	 * Deactivate trace flag for target method
	 * @param mo
	 */
	protected void disable( MO mo )
	{
		flags.put( mo, false );
	}

	/**
	 * Return the trace state for target method
	 * @param mo
	 */
	protected Boolean isEnabled( MO mo )
	{
		// Returns null for a method never enabled or disabled, which callers must tell apart from
		// false.
		return( flags.get( mo ) );
	}

}
