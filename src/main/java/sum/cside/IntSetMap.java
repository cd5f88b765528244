package sum.cside;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import sum.util.IntBool;

/*
 * Wrapper for a synchronized HashMap of HashSets, mapping an int
 * to hash sets of IntBool objects.
 */

class IntSetMap
{
	private final Map<Integer, HashSet<IntBool>> entries;

	public IntSetMap()
	{
		// Single map calls are synchronized. Iterating its views or the sets it holds must lock
		// entries, as getAllIds and the flag methods do.
		entries = Collections.synchronizedMap( new HashMap<Integer, HashSet<IntBool>>() );
	}

	/**
	 * Add an entry to the InstanceNumber HashMap of Sets.
	 * @param instanceNumber
	 * @param memberNumber
	 * @param flag
	 */

	public void addEntry( int instanceNumber, int memberNumber, boolean flag )
	{
		// Add to set of the HashMap for this instance, under the lock that readers of the sets take
		synchronized( entries ) {
			HashSet<IntBool> set = entries.get( instanceNumber );
			if( set == null ) {
				set = new HashSet<IntBool>();
			}
			set.add( new IntBool( memberNumber, flag ) );
			entries.put( instanceNumber, set );
		}
	}

	/**
	 * Get a HashSet<IntBool>, if not null, containing all entries under the
	 * given instanceNumber.
	 * @param instanceNumber
	 * @return
	 */
	public HashSet<IntBool> getEntries( int instanceNumber )
	{
		if( entries == null ) {
			return( null );
		} else {
			return( entries.get( instanceNumber ) );
		}
	}

	/**
	 * Get a HashSet<Integer> of all member numbers in all sets.
	 * 
	 * @return HashSet<Integer> frNums
	 */
	protected Set<Integer> getAllIds()
	{
		if( entries == null ) {
			return( null );
		}
		HashSet<Integer> frNums = new HashSet<Integer>();
		// Iterating the values of a synchronized map needs its lock for the whole loop.
		synchronized( entries ) {
			Iterator<HashSet<IntBool>> it = entries.values().iterator();
			while( it.hasNext() ) {
				HashSet<IntBool> set = it.next();
				Iterator<IntBool> setIt = set.iterator();
				while( setIt.hasNext() ) {
					IntBool frn = setIt.next();
					frNums.add( frn.getInt() );
				}
			}
		}
		return( frNums );
	}

	/**
	 * @return InstanceNumbers as a Set<Integer>
	 */
	protected Set<Integer> getKeys()
	{
		// Returns the map's live key set, not a copy.
		return( entries.keySet() );
	}


	/**
	 * setEntryFlag() sets true/false by instance and member numbers.
	 * @param instanceNumber
	 * @param memberNumber
	 * @param flag
	 */

	protected void setEntryFlag( int instanceNumber, int memberNumber, boolean flag )
	{
		HashSet<IntBool> set = entries.get( instanceNumber );

		if( set != null ) {
			synchronized( entries ) {
				Iterator<IntBool> it = set.iterator();
				while( it.hasNext() ) {
					IntBool fn = it.next();
					// Only the first entry with this member number is updated; an unknown instance
					// or member changes nothing.
					if( fn.getInt() == memberNumber ) {
						fn.setBool( flag );
						break;
					}
				}
			}
		}
	}

	/**
	 * Get the flag value stored for the given instance and member numbers.
	 * @param instanceNumber
	 * @param memberNumber
	 * @return the flag value, or null if not found
	 */

	Boolean getEntryFlag( int instanceNumber, int memberNumber )
	{
		Boolean             result = null;
		// Null when the instance or the member is unknown.
		HashSet<IntBool> set    = getEntries( instanceNumber );

		if( set != null ) {
			synchronized( entries ) {
				Iterator<IntBool> it = set.iterator();
				while( it.hasNext() ) {
					IntBool wr = it.next();
					if( wr.getInt() == memberNumber ) {
						result = wr.getBool();
						break;
					}
				}
			}
		}
		return( result );
	}

}
