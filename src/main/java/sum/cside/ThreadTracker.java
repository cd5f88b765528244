package sum.cside;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.EmptyStackException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import sum.util.SumConfig;

/**
 * ThreadTracker holds the tracked multithreading behavior state.
 * This includes the high-level call stack of each thread (StackEntry).
 */

class ThreadTracker
{
	/**
	 * Used as the source name in error log entries.
	 */
	private static final String className = ThreadTracker.class.getName();

	// Call stack per thread, used with agent option 1
	protected ConcurrentHashMap<Thread, TCS> threadStacks             = null;

	// Point call stack per thread, used with agent option 2
	private ConcurrentHashMap<Thread, PTCS>  pointStacks            = null;

	// The ThreadTracker
	private static ThreadTracker instance = new ThreadTracker();

	// Clear the entire HashMap
	protected final void clearAll()
	{
		// Clears only the option 1 stacks; point stacks are kept.
		threadStacks.clear();
	}

	/**
	 * Private ThreadTracker constructor
	 */
	private ThreadTracker()
	{
		// The static instance runs this during class initialization, so a missing, empty or
		// non-numeric setting makes loading this class fail rather than a later call.
		String startOption = SumConfig.getInstance().getCommonSetting( "AGENT_START_OPTION" );
		if( startOption.isEmpty() ) {
			String errMsg = "Key AGENT_START_OPTION not found or there is no value for it in Sum.cfg file. Repair installation";
			System.err.println( errMsg );
			throw new RuntimeException( errMsg );
		}

		byte agentOption;
		// Only the first comma separated value selects the option, e.g. "2,5" selects 2.
		if( startOption.contains( "," ) ) {
			agentOption = Byte.valueOf( startOption.split( "," )[0] );
		} else {
			agentOption = Byte.valueOf( startOption );
		}
		// Exactly one of the two maps is created; any other option leaves both null. Each method
		// then depends on the map it reads being present.
		switch( agentOption ) {
			case 1 :
				threadStacks = new ConcurrentHashMap<Thread, TCS>();
				break;
			case 2 :
				pointStacks = new ConcurrentHashMap<Thread, PTCS>();
				break;
			default :
				break;
		}
	}

	static ThreadTracker getInstance()
	{
		return( instance );
	}


	/**
	 * Add a pair composed of a Thread and its call stack to the threadStacks map
	 * @param thread entry key
	 * @param tcs entry value
	 */
	private void putTcs( Thread thread, TCS tcs )
	{
		threadStacks.put( thread, tcs );
	}


	/**
	 * Add a pair composed of a Thread and its point call stack to the pointStacks map
	 * @param thread entry key
	 * @param ptcs entry value
	 */
	private void putPtcs( Thread thread, PTCS ptcs )
	{
		pointStacks.put( thread, ptcs );
	}


	/**
	 * Return the stack data of the thread with the given Thread ID
	 * @param tid
	 * @return the extracted content
	 */
	protected final String getDataByThreadId( String tid )
	{
		// A non-numeric id throws here, outside the catch below.
		long targetTid = Long.valueOf( tid );
		String data = null; 
		try {
			// Returns the data of the first stack whose thread id matches, or null when none does.
			Iterator<Thread> it = threadStacks.keySet().iterator();
			Thread thread;
			while( it.hasNext() ) {
				thread = it.next();
				if( thread.getId() == targetTid ) {
					TCS tcs = threadStacks.get( thread );
					data = tcs.describeCounters();
					break;
				}
			}
		} catch( Exception ex ) {
			System.out.println( "gOLD: " + ex );
		}
		return( data );
	}

	/**
	 * Push a new entry to the stack
	 * @param t Thread holding this call for sure
	 * @param mo The called method
	 * @param refToInstance the object on which is invoked, if not static
	 * @param frameId used for UI
	 * @param signature used for UI on parameters
	 * @param am
	 */
	void pushEntry( Thread t, MO mo, WeakReference refToInstance, int frameId, String signature, WeakObjectLookup am )
	{
		// Requires agent option 1. Stacks are created on the first push and removed once emptied,
		// so a missing stack means the thread has no tracked calls.
		TCS tcs = threadStacks.get( t );
		LockRecord record = new LockRecord( mo, refToInstance, frameId, signature, am );

		if( tcs == null ) {
			tcs = new TCS();
			instance.putTcs( t, tcs );
		}
		tcs.push( record );

		// Count the stack as active, unless the detector holds its lock
		if( tcs.tryLock() ) {
			tcs.incrementCounter();
			tcs.unlock();
		}

		// Record the thread's current method hash in the repository
		try {
			// Failures to record the hash are ignored, so they never undo the push.
			Repository.setTIdFqh( t.getId(), mo.fullyQualifiedHash );
		} catch( Exception ex ) {}
	}

	/**
	 * Push a new timestamped entry to the point stack
	 * @param t Thread holding this call
	 * @param mo The called method
	 */
	void pushPointEntry( Thread t, MO mo )
	{
		// Requires agent option 2, since pointStacks is read here without a null check.
		PTCS ptcs = pointStacks.get( t );
		TimestampedEntry tse = new TimestampedEntry( mo );

		if( ptcs == null ) {
			ptcs = new PTCS();
			instance.putPtcs( t, ptcs );
		}
		ptcs.push( tse );
	}


	/**
	 * For point invocation time measurements, if present
	 * @param t current Thread
	 * @param mo
	 */
	void popPointEntry( Thread t, MO mo )
	{
		try {
			if( pointStacks == null ) {
				return;
			}

			PTCS ptcs = pointStacks.get( t );
			if( ptcs == null ) {
				return;
			}

			// With a null method nothing is popped, but an already empty stack is still removed.
			// Elapsed time is the current nanoTime less the entry's, e.g. 1500 - 1000 = 500 ns.
			if( mo != null ) {
				TimestampedEntry ste = ptcs.pop();
				long nowTime = System.nanoTime();
				mo.addExtraCount( nowTime - ste.getNanoTime() );
			}

			if( ptcs.isEmpty() ) {
				pointStacks.remove( t );
			}
		} catch( Exception ex ) {
			RaceLogger.logToCurrentWriter( 'E', className, "_1_", ex.toString() );
		}
		return;
	}

	/**
	 * Remove the top if it matches mo.
	 * @param mo
	 * @param t
	 * @return true if the thread has no stack left
	 */
	boolean removeIfDone( MO mo, Thread t )
	{
		// Only the top entry is popped, and only if it equals mo. Returns true when the thread has
		// no stack afterwards, including when it had none.
		TCS tcs       = threadStacks.get( t );
		boolean         cleanExit = false;

		if( tcs != null ) {
			if( tcs.isEmpty() ) {
				threadStacks.remove( t );
				cleanExit = true;
			} else {
				LockRecord record = tcs.peekTop();
				MO   top   = record.getMethod();

				if( mo.equals( top )  ) {
					tcs.pop();

					// If the stack is now empty, remove thread
					if( tcs.isEmpty() ) {
						threadStacks.remove( t );
						cleanExit = true;
					} else if( tcs.tryLock() ) {
						tcs.incrementCounter();
						tcs.unlock();
					}
				}
			}
		} else {
			cleanExit = true;
		}
		return( cleanExit );
	}


	/**
	 * On exit pop and return methods off stack until reach or empty.
	 * @param mo
	 * @param t
	 */
	void updateExit( Thread t, MO mo, int id )
	{
		try {
			TCS tcs = threadStacks.get( t );

			if( tcs == null ) {
				return;
			}

			LockRecord record     = null;
			// If the method is on the stack, pop down to its entry, compared by reference and
			// kept. Otherwise pop as many entries as have no matching frame on the live Java
			// stack.
			boolean    found      = ( mo != null && tcs.containsMethod( mo ) );

			if( found ) {
				record = (LockRecord)tcs.peek();
				MO current = record.getMethod();
				while( mo != current ) {
					tcs.pop();
					try {
						record = (LockRecord)tcs.peek();
					} catch( EmptyStackException ex ) {
						// Emptying the stack drops the thread and skips the depth and activity count
						// updates.
						threadStacks.remove( t );
						return;
					}
					current = record.getMethod();
				}
				record.setDepth( id );
			} else {
				int times = countFramesOnStack( tcs, null );
				for( int i = 0; i < times; i++ ) {
					tcs.pop();
					try {
						record = (LockRecord)tcs.peek();
					} catch( EmptyStackException ex ) {
						threadStacks.remove( t );
						return;
					}
				}

				// Reached when nothing was popped, so the current top takes the depth.
				if( record == null ) {
					record = (LockRecord)tcs.peek();
				}

				if( record != null ) {
					record.setDepth( id );
				}
			}

			if( tcs.tryLock() ) {
				tcs.incrementCounter();
				tcs.unlock();
			}

		} catch( Exception ex ) {
			RaceLogger.logToCurrentWriter( 'E', className, "_2_", ex.toString() );
		}
	}


	/**
	 * On exit pop and return methods off stack until reach or empty.
	 * @param mo
	 * @param t
	 */
	void recordPointExit( Thread t, MO mo )
	{
		try {
			TimestampedEntry tse = null;

			if( pointStacks == null ) {
				return;
			}

			PTCS ptcs = pointStacks.get( t );
			if( ptcs == null ) {
				return;
			}

			// One end time is taken, so every entry unwound below shares it.
			long nanos = System.nanoTime();
			boolean found = ( mo != null && ptcs.containsMethod( mo ) );

			// Each popped entry and the entry of mo are charged their elapsed time. The entry of
			// mo stays on the stack.
			if( found ) {
				tse = (TimestampedEntry)ptcs.peek();
				MO current = tse.getMo();
				current.addExtraCount( nanos - tse.getNanoTime() );
				while( mo != current ) {
					ptcs.pop();
					try {
						tse = (TimestampedEntry)ptcs.peek();
						current = tse.getMo();
						current.addExtraCount( nanos - tse.getNanoTime() );
					} catch( EmptyStackException ex ) {
						pointStacks.remove( t );
						return;
					}
				}
			} else {
				// Entries with no matching frame are popped and charged their time; emptying the
				// stack drops the thread.
				int times = countPointFrames( ptcs, null );
				for( int i = 0; i < times; i ++ ) {
					tse = ptcs.pop();
					MO current = tse.getMo();
					current.addExtraCount( nanos - tse.getNanoTime() );
					try {
						tse = (TimestampedEntry)ptcs.peek();
					} catch( EmptyStackException ex ) {
						pointStacks.remove( t );
						return;
					}
				}
			}
		} catch( Exception ex ) {
			RaceLogger.logToCurrentWriter( 'E', className, "_5_", ex.toString() );
		}
		return;
	}

	/**
	 * Update method depth
	 * @param t Thread
	 * @param id Method depth id
	 */
	void setEntryValue( Thread t, int id )
	{
		TCS tcs = threadStacks.get( t );
		LockRecord record;

		if( tcs != null ) {
			record = tcs.peekTop();
			record.setDepth( id );
			if( tcs.tryLock() ) {
				tcs.incrementCounter();
				tcs.unlock();
			}

			// Record the thread's current method hash in the repository
			try {
				Repository.setTIdFqh( t.getId(), record.getMethod().fullyQualifiedHash );
			} catch( Exception ex ) {}
		}
		return;
	}


	/**
	 * Update method entry detail
	 * @param t Thread
	 * @param id Method depth id
	 * @param instanceName reference object instance
	 */
	void setEntryDetail( Thread t, int id, Object instanceName )
	{
		TCS tcs = threadStacks.get( t );
		LockRecord record;

		if( tcs != null ) {
			record = tcs.peekTop();
			if( record != null ) {
				record.setDepth( id );
				record.addLockRef( instanceName );
				if( tcs.tryLock() ) {
					tcs.incrementCounter();
					tcs.unlock();
				}

				// Record the thread's current method hash in the repository
				try {
					Repository.setTIdFqh( t.getId(), record.getMethod().fullyQualifiedHash );
				} catch( Exception ex ) {}
			}
		}
		return;
	}

	/**
	 * Update method data
	 * @param t Thread
	 * @param id Method id
	 * @param instanceName ReferenceObject instance
	 */
	void setEntryData( Thread t, int id, Object instanceName )
	{
		// Update thread stack
		TCS tcs = threadStacks.get( t );
		LockRecord record;

		if( tcs != null ) {
			record = tcs.peekTop();
			if( record != null ) {
				record.setDepth( id );
				record.removeLock( instanceName );
				if( tcs.tryLock() ) {
					tcs.incrementCounter();
					tcs.unlock();
				}
			}

			// Record the thread's current method hash in the repository
			try {
				Repository.setTIdFqh( t.getId(), record.getMethod().fullyQualifiedHash );
			} catch( Exception ex ) {}
		}
		return;
	}

	/**
	 * Push a new field entry to the stack
	 * @param t Thread
	 * @param owner method accessing the field
	 * @param f the field
	 * @param id order number
	 * @param refToInstance the holding instance for non-static fields
	 */

	LockRecord pushFieldEntry( Thread t, MO owner, Field f, int id, Object refToInstance )
	{
		TCS tcs = threadStacks.get( t );
		LockRecord record = null;

		if( tcs != null ) {
			record = tcs.peekTop();
			if( record != null ) {
				// toGenericString gives modifiers, type and qualified field name. E.g. "private
				// static java.lang.String a.B.c" yields name "a/B/c", signature "java.lang.String"
				// and static true. The type is taken whole, as "java.util.Map<K, V>" holds a space.
				String gs  = f.toGenericString();
				String[] array = gs.split( " " );
				int    length  = array.length;
				String name    = array[ length - 1 ].replace( '.', '/' );
				String sig     = f.getGenericType().getTypeName();
				boolean static_ = false;
				if( gs.contains( "static " ) ) {
					static_ = true;
				}
				AccessingMember am = new AccessingMember();
				am.setName( name );
				am.setStatic( static_ );
				// Primitives keep their bare name; classes, interfaces and arrays get the L prefix.
				if( !f.getType().isPrimitive() ) {
					am.setSignature( "L" + sig );
				} else {
					am.setSignature( sig );
				}
				record.putLock( id, new PairRef( am, new WeakReference( refToInstance ) ) );

				// Record the thread's current method hash in the repository
				try {
					Repository.setTIdFqh( t.getId(), owner.fullyQualifiedHash );
				} catch( Exception ex ) {}
			}
			// The stack is counted as active even when it has no top record.
			if( tcs.tryLock() ) {
				tcs.incrementCounter();
				tcs.unlock();
			}
		}
		return( record );
	}

	/**
	 * Count the entries in this stack that have no matching frame on the current Java stack.
	 * @param tcs
	 * @param signEls 
	 * @return
	 */
	int countFramesOnStack( TCS tcs, StackTraceElement[] signEls )
	{
		// Walks the current Java stack from its outermost frame inward and matches tracked entries
		// in order from the base. Each entry matches at most one frame, and matches only move
		// upward.
		StackTraceElement[] array = ( new Throwable()).fillInStackTrace().getStackTrace(); 
		int length    = tcs.size();
		int index     = -1;
		int count     = 0;

		for( int i = array.length - 1; i >= 0; i-- ) {
			String name = array[i].getClassName() + "." + array[i].getMethodName();

			// Search for name in stack
			for( int j = index + 1; j < length; j++ ) {
				LockRecord record  = tcs.get( j );
				MO mo    = record.getMethod();
				String  owner      = mo.getOwnerKlass().getClassName();
				String  mtdName    = mo.getMethodName();
				// The owner is in descriptor form, e.g. "La/B;" with method "run" gives
				// "La/B;run", then "a/B;run", then "a.B.run".
				if( name.startsWith( ( owner + mtdName ).substring( 1 ).replaceAll( "[;/]", "." ) ) ) {
					index = j;
					count++;
					break;
				}
			}
		}

		// Returns the entries left unmatched, e.g. 5 tracked entries with 3 matched gives 2.
		return( length - count );
	}


	/**
	 * Control threads tracking
	 * @param t
	 * @return true if the thread has a stack
	 */

	protected boolean clearThreadStack( Thread t )
	{
		// True only when the thread has a stack and its top could be marked; any failure gives
		// false.
		boolean hasStack = false;
		try {
			TCS tcs = threadStacks.get( t );
			if( tcs != null ) {
				tcs.peekTop().mark();
				hasStack = true;
			}
		} catch( Exception ex ) {}
		return( hasStack );
	}

	/**
	 * Control threads tracking
	 * @param t
	 * @return true if the thread has a stack
	 */
	protected boolean stopThread( Thread t )
	{
		// Same rule as clearThreadStack, clearing the mark instead.
		boolean hasStack = false;
		try {
			TCS tcs = threadStacks.get( t );
			if( tcs != null ) {
				tcs.peekTop().unmark();
				hasStack = true;
			}
		} catch( Exception ex ) {}
		return( hasStack );
	}

	/**
	 * Verify that this thread is being monitored
	 * @param t
	 * @param mo
	 * @return the trace flag, false if unknown
	 */
	protected boolean isTraced( Thread t, MO mo )
	{
		Boolean b;
		try {
			TCS tcs = threadStacks.get( t );
			if( tcs == null ) {
				return( false );
			}
			LockRecord record   = tcs.peekTop();
			MO   lmo  = record.getMethod();
			// The flag comes from the top method's table for mo. An unknown flag, a missing stack
			// or any failure all give false.
			b = lmo.isEnabledFor( mo );
			if( b == null ) {
				return( false );
			}
		} catch( Exception ex ) {
			return( false );
		}
		return( b );
	}

	/**
	 * Obtain the methods running under the given Threads.
	 * @param ids list of Threads
	 * @return
	 */
	protected List<LockRecord> getEntriesFor( List<Thread> ids )
	{
		// Null, not an empty list, when none of the threads has a stack. A failure partway returns
		// the entries gathered so far.
		List<LockRecord> result = null;
		Thread tid;
		try {
			Iterator<Thread> it = ids.iterator();
			while( it.hasNext() ) {
				tid = it.next();
				LockRecord record = null;

				// Get stack, or leave null if not present.
				TCS tcs = threadStacks.get( tid );
				if( tcs != null ) {
					record = tcs.peekTop();
					if( result == null ) {
						result = new ArrayList<LockRecord>();
					}
					result.add( record );
					
				}
			}
		}
		catch( Exception ex ) { }
		return result;
	}

	/**
	 * Get a list of Threads whose entries in the threadStacks have gone stale.
	 * @return
	 */
	List<Thread> getStaleThreads()
	{
		List<Thread> result = null;
		// Only agent option 1 tracks call stacks; with point stacks nothing can go stale.
		if( threadStacks == null ) {
			return result;
		}
		Set<Thread> keys = threadStacks.keySet();
		try {
			// Iterates a copy of the keys.
			Object[] keyRay = keys.toArray();
			for( int i = 0; i < keyRay.length; i++ ) {
				Thread key = (Thread)keyRay[i];
				TCS value = threadStacks.get( key );
				// Only stacks whose activity count is unchanged since the previous pass are reported.
				// hasChanged keeps the current count, so each pass compares with the one before.
				if( value != null && value.tryLockFor( 1000L ) ) {
					 if( !value.hasChanged() ) {
						 if( result == null ) {
							 result = new ArrayList<Thread>();
						 }
						 result.add( key );
					 }
					 value.unlock();
				}
			}
		}
		catch( InterruptedException ex ) { }
		catch( ConcurrentModificationException cme ) { }
		catch( Exception ex ) {
			RaceLogger.logToCurrentWriter( 'E', className, "_3_", ex.toString() );
		}
		return result;
	}

	/**
	 * Return a list of points' executing times, in nanoseconds, for this method.
	 * @param mo
	 * @return
	 */
	List<Long> getPointTimes( MO mo )
	{
		ArrayList<Long> result = null;
		List<Long> timeEntries;

		try {
			// Null only when point stacks are disabled; otherwise a list, possibly empty.
			if( pointStacks == null ) {
				return( result );
			}

			result = new ArrayList<Long>();
			Iterator<Thread> it = pointStacks.keySet().iterator();
			while( it.hasNext() ) {
				Thread tid = it.next();
				PTCS ptcs = pointStacks.get( tid );
				if( ptcs != null ) {
					timeEntries = ptcs.getNanoTimesFor( mo );
					if( timeEntries != null ) {
						if( result == null ) {
							result = new ArrayList<Long>();
						}
						result.addAll( timeEntries );
					}
				}
			}
		} catch( Exception ex ) {
			RaceLogger.logToCurrentWriter( 'E', className, "_4_", ex.toString() );
		}
		return( result );
	}


	/**
	 * Count the entries in this point stack that have no matching frame on the current Java stack.
	 * @param ptcs
	 * @param signEls
	 * @return
	 */
	private int countPointFrames( PTCS ptcs, StackTraceElement[] signEls )
	{
		// Same matching as countFramesOnStack, applied to point entries.
		StackTraceElement[] array = ( new Throwable()).fillInStackTrace().getStackTrace(); 
		int length  = ptcs.size();
		int index   = -1;
		int count   = 0;

		// From base look at current stack for frame match
		for( int i = array.length - 1; i >= 0; i-- ) {
			String name = array[i].getClassName() + "." + array[i].getMethodName();

			// Search for name in stack
			for( int j = index + 1; j < length; j++ ) {
				TimestampedEntry tse = (TimestampedEntry)ptcs.get( j );
				MO mo = tse.getMo();
				String owner    = mo.getOwnerKlass().getClassName();
				String mtdName  = mo.getMethodName();
				if( name.startsWith( ( owner + mtdName ).substring( 1 ).replaceAll( "[;/]", "." ) ) ) {
					index = j;
					count++;
					break;
				}
			} 
		}
		return( length - count );
	}


}
