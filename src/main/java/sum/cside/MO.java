/*
 * Describes one method: its owner class, name, signature and flags, plus MemberMap blocks keyed by
 * their flags that list the members the method accesses. calculateQualifiedHashValue has to run
 * after owner, name and signature are set, because it produces the key MethodMap uses.
 * prepareVolatileSignature folds the shared members of all blocks into a sorted string, which
 * KlassObject.getVolatileInstruInfo reads. At run time, enter, enterOrStop, exit and exitOrStop
 * consult the calling thread's top LockRecord through the static ThreadTracker, which initTracker
 * sets, together with a call counter compared against the static accessLimit. Called-method
 * entries, their flags and reference parameters are created lazily on first use.
 */
package sum.cside;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import sum.util.StringAndInt;
import sum.util.AgentConstants;
import sum.util.IntBool;

public class MO {

		private final AtomicLong counter = new AtomicLong(); //call counter, compared with accessLimit
	    /**
	     * Set once counter passes accessLimit and never cleared here; after that, enter and
	     * enterOrStop stop incrementing counter.
	     */
	    boolean         limitReached = false     ;
		String          methodName               ;
	    KlassObject          ownerKlass               ;
	    ValueTypeEnum   returnType               ;
	    AccessEnum      access               ;
	    String          methodSignature           ;
	    String          volatileSignature;
	    /**
	     * Blocks of accessed members keyed by each block's flags, so there is at most one block
	     * per flags value.
	     */
	    HashMap<Integer, MemberMap>	accessing ;
	    boolean         isStatic                  ;
	    boolean         isSynchronized            ;
	    /**
	     * Shared by every MO, so setAccessLimit changes the threshold for all methods at once.
	     */
	    protected static int accessLimit = 100;
	    /**
	     * Set only by setMoPropInfo(CBPT) and never cleared, so a later call with another value
	     * leaves it true.
	     */
	    private boolean isCbpt;
	    /**
	     * Stays 0 until calculateQualifiedHashValue runs; it is the key used in MethodMap.
	     */
	    int             fullyQualifiedHash   ;
	    String          fullyQualifiedHashString;
		private long invocations;//not atomic
		private final AtomicLong extraCount = new AtomicLong();
		private PropEnum  propInfo;
		private IntSetMap calledMethods;
		private MethodFlags calledMoFlags;
		private NamedIntList refParams; //named reference parameters
		
		/**
		 * Both stay null until a setter runs, so null means not yet decided rather than false.
		 */
		protected Boolean		transit;	
		protected Boolean 	    locksUnlocks;
		
		public MO() {
			this.accessing = new HashMap<Integer, MemberMap>();
			this.invocations = 0L;
			this.calledMethods = null;
			this.refParams = null;
			this.transit = null;
			this.locksUnlocks = null;
		}
		
		protected static void setAccessLimit(int val) {
			accessLimit = val;
		}
		
		private static ThreadTracker threadTracker;
		
	/**
	 * getLockRecord reads the static threadTracker, so this has to run before any enter or exit
	 * call; later calls keep the existing instance.
	 */
	static void initTracker() {
		if (threadTracker == null)  { 
			threadTracker = ThreadTracker.getInstance();
		}
	}
		
		/**
		 * Returns the top record of this thread's stack in the tracker, or null when the tracker
		 * holds no stack for the thread.
		 */
		final LockRecord getLockRecord(final Thread thread) {
			TCS tcs = threadTracker.threadStacks.get(thread);
			if (tcs != null) {
				return tcs.peekTop();
			}
			return null;
		}
		
		public final void setTransit(Boolean transit) {
			this.transit = transit;
		}
		
		public final Boolean getTransit() {
			return this.transit;
		}

		public final HashMap<Integer, MemberMap> getAccessing() {
			return this.accessing;
		}
		
		public final Set<Integer> getAccessingSegmentsSet() {
			return this.accessing.keySet();
		}
		
		public final String getMethodName() {
			return this.methodName ;
		}
		
		public final String getMethodSignature() {
			return this.methodSignature ;
		}
		
		public final KlassObject getOwnerKlass() {
			return this.ownerKlass;
		}
		
		public final int getFullyQualifiedHash() {
			return this.fullyQualifiedHash;
		}
		
		public final String getFullyQualifiedHashString() {
			return this.fullyQualifiedHashString;
		}
		
		public final void setName(String name) {
			this.methodName = name ;
		}
		
		public final void setOwner(KlassObject owner) {
			this.ownerKlass = owner ;
		}
		
		public final void setSignature(String sig) {
			this.methodSignature = sig ;
		}
		
		public final void setReturnType(ValueTypeEnum rt) {
			this.returnType = rt ;
		}
		
		public final void setAccess(AccessEnum a) {
			this.access = a ;
		}
		
		public final AccessEnum getAccess() {
			return this.access;
		}
		
		public final void setIsStatic(boolean b) {
			this.isStatic = b ;
		}
		
		public final boolean getIsStatic() {
			return this.isStatic;
		}
		
		public final void setIsSynchronized(boolean b) {
			this.isSynchronized = b ;
		}
		
		public final boolean getIsSynchronized() {
			return this.isSynchronized;
		}
		
		//method is fully defined
		public final void calculateQualifiedHashValue() {
			// Owner, name and signature have to be set first; class "LA;", name "m" and signature
			// "()V" hash the string "LA;m()V". Different methods whose strings share a hashCode
			// get the same key.
			String qualifiedName = this.ownerKlass.getClassName() + this.methodName + this.methodSignature;
			this.fullyQualifiedHash = qualifiedName.hashCode();
			this.fullyQualifiedHashString = String.valueOf(this.fullyQualifiedHash);
		}

		public final void addAccessingBlock(MemberMap block) {
			// A block whose flags are already present replaces the earlier block.
			this.accessing.put(block.getFlags(), block);
		}
		
		/*
		 * propagate members of sourceBlock (the blocks of called method)
		 */
		public final void addAccessingPropagatedBlock(int flags, MemberMap sourceBlock, MO calledMo) {
			// Reuses the block with these flags or starts a new one, and stores it only if at
			// least one member was really added, so an empty source leaves accessing unchanged.
			MemberMap block = this.accessing.get(flags);
			
			if (block == null) {
				block = new MemberMap();
				block.setFlags(flags);
			}
			Collection<AccessingMember> amC = sourceBlock.getMembers().values();
			boolean modify = false; //propagated members modify this ''block''
			for (AccessingMember am : amC) {
				// This changes the AccessingMember objects of sourceBlock themselves, even those
				// that addMemberIfAbsent then rejects.
				am.setDeclaringClass(calledMo); //attention: (+)for all members
				if (block.addMemberIfAbsent(am)) {
					modify = true;
				}
			}
			if (modify) {
				this.accessing.put(flags, block);
			}
		}
		
		String getVolatileSignature() {
			return this.volatileSignature;
		}
		
		/**
		 * 
		 * @return true iff this.volatileSignature was created/modified
		 */
		public boolean prepareVolatileSignature() {
				//get all AccessingMembers
				//group shared AccessingMembers by field name
			boolean result = false;
			// Without blocks nothing is built and any earlier volatileSignature is kept.
			if (this.accessing.isEmpty())
				return result;
			
			// START Method-Scoped Classes
			class VolatileStrHelper {

				protected String  mode;  // "",R,W,B
				protected String  signature; // field signature
				protected boolean finalFlag;
				protected boolean volatileFlag;
				
				VolatileStrHelper(String mode, String signature, boolean finalFlag, boolean volatileFlag) {
					this.mode = mode;
					this.signature = signature;
					this.finalFlag = finalFlag;
					this.volatileFlag = volatileFlag;
				}
				
				@Override
				public String toString() {
					String finalstr = "0";
					String volstr = "0";
					if (this.finalFlag) { finalstr = "1"; }
					if (this.volatileFlag) { volstr = "1"; }
					return this.mode + ":" + this.signature + ":" + finalstr + ":" + volstr;
				}
				
			}
			// END Method-Scoped Classes
			
			HashMap<String, VolatileStrHelper> shared = null;
			Iterator<MemberMap> itMM = this.accessing.values().iterator();
			while (itMM.hasNext()) {
				Collection<AccessingMember> amC = itMM.next().getMembers().values();
				for (AccessingMember am : amC) {
					
					// Only shared members take part; if none is shared, the method returns false
					// below.
					if (!am.isShared()) {
						continue;
					}
					// ASSERT: am.isShared()
					if (shared == null) {
						shared = new HashMap<String, VolatileStrHelper>();
					}
					String fieldName = am.getName() ;
					// The first shared member seen for a name fixes the signature and final flag;
					// later ones can only raise the mode or set the volatile flag.
					if (!shared.containsKey(fieldName)) {
						shared.put(fieldName, 
								new VolatileStrHelper("", am.getSignature(), am.isFinalFlag(), am.isVolatile())) ;
					}
					//ASSERT: shared.containsKey(fieldName)==true
					FRWA actualFRWVT = this.combinedAccess(fieldName);
					VolatileStrHelper str = shared.get(fieldName);
					switch (actualFRWVT) {
						case READ:
							//B>W>R>""
							if (str.mode.isEmpty()) {
								str.mode = "R";
							} else if (str.mode.equals("W")) {
								str.mode = "B"; //first W then R
							}
							
							break;
						case WRITE:
							//B>R>W>""
							if (str.mode.isEmpty()) {
								str.mode = "W";
							} else if (str.mode.equals("R")) {
								str.mode = "B"; //first R then W
							}
							
							break;
						case READWRITE:
							str.mode = "B";
							break;
						default:
							;
					}
					// One volatile member is enough to mark the whole entry volatile.
					if (am.isVolatile()) {
						str.volatileFlag = true;
					}
				}
			}
			// With no shared member the result is false and the previous volatileSignature stays.
			if (shared == null)
				return false;
			// collect: <fieldName>,<mode>:<signature>:<finalFlag>:<volatileFlag>=...
			Set<String> sKeys = shared.keySet() ;
			List<String> sortedList = new ArrayList<String>();
			sortedList.addAll(sKeys);
			// Sorting makes the string independent of HashMap order; fields b (R:I:0:0) and a
			// (W:J:1:1) give "a,W:J:1:1=b,R:I:0:0".
			if (sortedList.size() > 1) {
				Collections.sort(sortedList);
			}
			StringBuilder sb = new StringBuilder();
			Iterator<String> it = sortedList.iterator();
			while (it.hasNext()) {
				String fieldName = it.next();
				if (sb.length() > 0) {
					sb.append("=");
				}
				sb.append(fieldName);
				sb.append(',');
				sb.append( shared.get(fieldName).toString() );
				
			}
			this.volatileSignature = sb.toString();
			
			return true ;
		}
		
		/**
		 * READWRITE in any block wins at once, and READ in one block with WRITE in another also
		 * gives READWRITE. Otherwise the last value found holds, so READ then READ stays READ.
		 * Returns INVALID when no block has the name.
		 */
		private FRWA combinedAccess(String memberName) {
			Collection<MemberMap> blocks = this.accessing.values();
			
			FRWA combined = FRWA.INVALID;
			for (MemberMap block : blocks) {
				AccessingMember am = block.getMembers().get(memberName);
				if (am == null)
					continue;
				FRWA actualFRWA = am.getAccess();
				if (actualFRWA == FRWA.READWRITE) {
					combined = actualFRWA;
					break;
				} else if (actualFRWA == FRWA.WRITE) {
					if (combined == FRWA.READ) {
						combined = FRWA.READWRITE;
						break;
					}
					combined = actualFRWA;
				} else if (actualFRWA == FRWA.READ) {
					if (combined == FRWA.WRITE) {
						combined = FRWA.READWRITE;
						break;
					}
					combined = actualFRWA;
				} else {
					combined = actualFRWA;
				}
			}
			return combined;
		}
		
		public final AccessingMember getAccessingMember(String name) {
			// Drops the first and last characters of the owner's class name and looks up
			// "<rest>/<name>" in each block, returning the first hit in map order; owner "Lp/A;"
			// and name "x" look up "p/A/x".
			int klassNameLen = this.getOwnerKlass().classNameLength();
			String shortKlsName = this.getOwnerKlass().getClassName()
						.substring(1, klassNameLen - 1 ); //strips the enclosing L...;
			Collection<MemberMap> blocks = this.accessing.values();
			AccessingMember res = null;
			for (MemberMap block : blocks) {
				res = block.getMembers().get(shortKlsName + '/' + name);
				if (res != null)
					break;
			}
			return res;
		}
		
		void incrementInvocations() {
			this.invocations++;
		}
		
		long getInvocations() {
			return this.invocations;
		}
		
		/**
		 * True for zero or one block; enterOrStop and exitOrStop combine it with an absent
		 * calledMethods to recognise a leaf method.
		 */
		public final boolean hasOneOrNoneB() {
			return (this.accessing.size() <= 1);
		}
	
		public final PropEnum getMoPropInfo() {
			return this.propInfo;
		}
		
		public final void setMoPropInfo(PropEnum val) {
			this.propInfo = val;
			if (val == PropEnum.CBPT) {
				this.isCbpt = true;
			}
		}
		
		//called-method-info
		public final void setCalledMethodsInfo(int mhash, int off, boolean propOrNot) {
			// Created on first use, so hasCalledMethods turns true once any entry has been added.
			if (this.calledMethods == null) {
				this.calledMethods = new IntSetMap();
			}
			this.calledMethods.addEntry(mhash, off, propOrNot);
		}
		
		/**
		 * @return null if no called methods are recorded
		 */
		public final Boolean getCalledMethodsInfo(int mhash, int off) {
			
			if (this.calledMethods == null) return null;
			
			return this.calledMethods.getEntryFlag(mhash, off);
		}
		
		public final boolean hasCalledMethods() {
			return (this.calledMethods != null);
		}
		
		public final void addReferenceParameter(String name, int order) {
			if (this.refParams == null) {
				this.refParams = new NamedIntList();
			}
			this.refParams.add(name, order);
		}
		
		public final boolean hasReferenceParameters() {
			return (this.refParams != null);
		}
		
		/**
		 * refParams is null until addReferenceParameter runs, so check hasReferenceParameters
		 * before calling this or getParameterDesc.
		 */
		public final ArrayList<Integer> getRefParamOrderNumbers() {
			return this.refParams.getIds();
		}
		
		public final StringAndInt getParameterDesc(int order) {
			return this.refParams.get(order);
		}
		
		/**
		 * Check whether any REFERENCE parameter is NOT special
		 */
		public final boolean getReferenceParam_Not_SpecialType() {
			// Each SPECIAL_PARAMS entry has its first and last characters dropped before
			// comparing, so an entry "LX;" matches a parameter string "X". The result turns true
			// for any parameter that matches no entry, and the loop still visits the rest.
			boolean result = false;
			if (this.refParams != null) {
				int len = this.refParams.size();
				StringAndInt av;
				params:
				for (int ix=0; ix<len; ix++) {
					av = this.refParams.get(ix);
					for (String paramRep : AgentConstants.SPECIAL_PARAMS) {
						if (paramRep.substring(1, paramRep.length() - 1).equals(av.getStr())) {
							continue params;
						}
					}
					result = true;
				}
			}
			return result;
		}
		
		public final Set<IntBool> getCalledMethods(int mhash) {
			if (this.calledMethods == null) return null;
			return this.calledMethods.getEntries(mhash);
		}
		
		public final Set<Integer> getCalledMethodHashes() {
			Set<Integer> res = null;
			if (this.calledMethods != null) {
				res = this.calledMethods.getAllIds();
			}
			return res;
		}
		
		/**
		 * If the thread's top lock record belongs to this method, its slot is raised, and a slot
		 * of 1 or more returns true without counting. Otherwise only CBPT methods count: with
		 * accessLimit 100, calls 1 to 100 return false and call 101 and every later call return
		 * true.
		 */
		protected boolean enter(Thread t) {
			 boolean lockedOp = false;
			 LockRecord lr = this.getLockRecord(t);
			 if (lr != null 
					 && lr.getMethod().equals(this)) {
				 lr.slot++;
				 if (lr.slot >= 1) {
					 return true;
				 }
			 }
			
			if (this.isCbpt) {
			if (this.limitReached) {
				lockedOp = true; /*lock/unlock*/
			} else {
				long val = this.counter.incrementAndGet();
				if (val > accessLimit) {
					this.limitReached = true;
					lockedOp = true;
				}
			}
			}
			return lockedOp;
		}

		/**
		 * Same nested-call rule as enter, but every method counts, CBPT or not. Past the limit,
		 * only a leaf method clears the thread's stack and returns true; a method with called
		 * methods or several blocks keeps returning false.
		 */
		protected boolean enterOrStop(Thread t) {
			 boolean lockedOp = false;
			 LockRecord lr = this.getLockRecord(t);
			 if (lr != null 
					 && lr.getMethod().equals(this)) {
				 lr.slot++;
				 if (lr.slot >= 1) {
					 return true;
				 }
			 }
			
			boolean stopAll = false;
			if (this.limitReached) {
				stopAll = true; /*lock/unlock*/
			} else {
				long val = this.counter.incrementAndGet();
				if (val > accessLimit) {
					this.limitReached = true;
					stopAll = true;
				}
			}
			// a leaf method: no called methods and at most one accessing block
			if (stopAll) {
				if (   (this.calledMethods == null) //0 edges
						&& this.hasOneOrNoneB()) { //<= 1 accessing
					threadTracker.clearThreadStack(t);
					lockedOp = true;
				}
			}
			
			return lockedOp;
		}

		
		/**
		 * A thread without a lock record returns true. A slot that is not negative after the
		 * decrement means a nested call skipped by enter returns, which also returns true.
		 */
		protected boolean exit(Thread t) {
			LockRecord lockRecord = getLockRecord(t);
			boolean lockedOp = false;
			if (lockRecord == null)
				return true;
			MO topMo = lockRecord.getMethod();
			if (topMo.equals(this)) {
				lockRecord.slot--;
				if (lockRecord.slot >= 0) {
					return true;
				}
			}
			// Past the slot check, the result is true only for a CBPT method over the limit whose
			// thread's top record belongs to another method.
			if (this.isCbpt && this.limitReached) {
				if (topMo.equals(this)) {
					lockedOp = false;
				} else { //lock and unlock in different methods
					lockedOp = true;
				}
			}
			
			return lockedOp;
		}

		/**
		 * Same slot rule as exit. After the limit, a leaf method whose top record belongs to
		 * another method stops the thread through the tracker and returns true; every other case
		 * returns false.
		 */
		protected boolean exitOrStop(Thread t) {
			LockRecord lockRecord = getLockRecord(t);
			boolean stopAll = false;
			boolean lockedOp;
			if (lockRecord == null)
				return true;
			MO topMo = lockRecord.getMethod();
			if (topMo.equals(this)) {
				lockRecord.slot--;
				if (lockRecord.slot >= 0) {
					return true;
				}
			}
			if (this.limitReached) {
				if (   (this.calledMethods == null) //0 edges
						&& this.hasOneOrNoneB()) { //<= 1 accessing
					stopAll = true;
				}
			} 
			if (stopAll) {
				if (topMo.equals(this)) {
					lockedOp = false;
				} else { //lock and unlock in different methods
					threadTracker.stopThread(t);
					lockedOp = true;
				}
				
			} else {
				lockedOp = false;
			}
			
			return lockedOp;
		}

		/**
		 * calledMoFlags is created by whichever setter runs first; until then isEnabledFor returns
		 * null instead of a Boolean.
		 */
		public final void setCalledMoPropagated(MO calledMo) {
			if (this.calledMoFlags == null) {
				this.calledMoFlags = new MethodFlags();
			}
			this.calledMoFlags.enable(calledMo);
		}
		
		public final void setCalledMoNotPropagated(MO calledMo) {
			if (this.calledMoFlags == null) {
				this.calledMoFlags = new MethodFlags();
			}
			this.calledMoFlags.disable(calledMo);
		}
		
		
		protected Boolean isEnabledFor(MO calledMo) {
			if (this.calledMoFlags != null) {
				return this.calledMoFlags.isEnabled(calledMo);
			}
			return null;
		}
		
		/**
		 * True as soon as any block reports a qualified name; false when there are no blocks.
		 */
		public final boolean isAMsParameterDerived() {
			Iterator<MemberMap> itMm = this.accessing.values().iterator();
			while (itMm.hasNext()) {
				MemberMap mm = itMm.next();
				if (mm.hasQualifiedName()) {
					return true;
				}
			}
			return false;
		}
		
		/**
		 * Dereferences calledMethods directly, so call this only after hasCalledMethods returns
		 * true; the same holds for modifyCalledMethodsInfo.
		 */
		public final Set<Integer> getCalledMethodsOffsets() {
			return this.calledMethods.getKeys();
		}
		
		public final void modifyCalledMethodsInfo(int val, int offset, boolean transit) {
			this.calledMethods.setEntryFlag(val, offset, transit);
		}

		
		public final void setLocksUnlocks(boolean b) {
			// Stores the shared Boolean constants; getLocksUnlocks returns null until this runs.
			this.locksUnlocks = b ? Boolean.TRUE : Boolean.FALSE;
		}
		
		public Boolean getLocksUnlocks() {
			return this.locksUnlocks;
		}

		/**
		 * Counted atomically, unlike invocations, so concurrent adds are not lost.
		 */
		void addExtraCount(long delta) {
			this.extraCount.addAndGet(delta);
		}
		
		long getExtraCount() {
			return this.extraCount.get();
		}		
	}
