package sum.cside;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import sum.util.SumUtil;

/**
 * Hold a list of WeakReferences to objects.  Cleared references are dropped
 * while the list is walked.
 */
class WeakRefList
{

	// The list of references.
	ArrayList<WeakReference> refs;

	/**
	 * Add a weak reference to the list.
	 * @param wr a non-null weak reference to some object.
	 */
	void add( WeakReference wr )
	{
		if( refs == null ) {
			refs = new ArrayList<WeakReference>();
		}
		refs.add( wr );
	}

	/**
	 * Remove a read or written object.  A single entry is cleared outright;
	 * otherwise cleared references met before the object are removed as well.
	 * @param ref object to remove from the list
	 */
	void remove( Object ref )
	{
		int size;
		if( refs == null ) {
			return;
		}
		size = refs.size();
		// A single entry is cleared whether or not it refers to ref.
		if( size == 1 ) {
			refs.clear();
			return;
		}

		Iterator<WeakReference> it = refs.iterator();
		while( it.hasNext() ) {
			Object next = it.next().get();
			if( next != null ) {
				// Matches by identity and removes only the first match.
				if( next == ref ) {
					it.remove();
					return;
				}
			} else {
				// If next is null clear it.
				it.remove();
			}
		}
		return;
	}

	/**
	 * Return the identity strings of the live referents, separated by backticks.
	 * @return identity codes, or null if the list is empty
	 */
	String describe()
	{
		Object      entry;
		StringBuilder buf;

		if( refs == null || refs.isEmpty() ) {
			return( null );
		}

		// Cleared references are removed while describing, so this changes the list. If all were
		// cleared, the result is an empty string, not null.
		buf = new StringBuilder();
		Iterator<WeakReference> it = refs.iterator();
		while( it.hasNext() ) {
			entry = it.next().get();
			if( entry != null ) {
				if( buf.length() > 1 ) {
					buf.append( "`" );
				}
				buf.append( SumUtil.toIdentityString( entry ) );
			} else {
				// If next is null clear it.
				it.remove();
			}
		}
		return( buf.toString() );
	}
}
