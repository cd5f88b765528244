/*
 * Maps strings to strings; putIfAbsent keeps the first non-null value stored for each key, and get
 * gives null for unknown keys.
 */
package sum.cside;

import java.util.HashMap;

class StringMap
{

	private HashMap<String, String> map;

	protected StringMap()
	{
		map = new HashMap<String, String> ();
	}

	public void putIfAbsent( String s, String s2 )
	{
		if( null == map.get( s ) ) {
			map.put( s, s2 );
		}
	}

	String get( String s )
	{
		return( map.get( s ) );
	}

}
