/*
 * Keys each registered MO by its fully qualified hash; an equal hash replaces the earlier MO, and
 * getMap returns the live map.
 */
package sum.cside;

import java.util.HashMap;

public class MethodRegistry
{

	protected HashMap<Integer, MO> byHash;

	MethodRegistry()
	{
		byHash = new HashMap<Integer, MO> ();
	}

	void register( MO mo )
	{
		int mh = mo.getFullyQualifiedHash();
		byHash.put( mh, mo );
	}

	public HashMap<Integer, MO> getMap()
	{
		return( byHash );
	}
}
