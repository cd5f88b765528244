/*
 * Static store of what is learned about loaded classes: class objects, their methods, method info
 * flags, watch lists, pending requests and known class loader names, all created in the static
 * initializer. addClassToRepository1 runs as each class arrives. It stores the class and its
 * methods, then checks whether earlier postQuestion or postQuestion2 calls put that class name on
 * a watch list, and if so pushes field or static-block data to the waiting method objects. The
 * checkIf methods answer flag queries by class name. formatPPA and writeProfile read the stored
 * methods to build a race report text and an XML profile file.
 */
package sum.cside;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import sum.util.xml.profiles.ObjectFactory;
import sum.util.xml.profiles.Profiler;
import sum.util.xml.profiles.XmlMarshaller;

public class Repository{
		
	private final static String className = Repository.class.getName();
	private static KlassObjectMap klassStore = null;
	private static MethodMap methodMap = null;

	private static MethodsByName methodsByName  = null;
	private static StringSet classWatch = null;
	private static StringSet fieldWatch = null;
	
	private static String mainMethodClassName = null;
	
	private static RequestorRegistry propagations = null;
	private static StringMap volatileValues = null;
		
	private static List<String> dnsFilter = null;
	//TOS identification
	public static int last_TOS_id = 0;
	public static long last_thread_id = 0;
	//Race Prevention
	private static Set<String> raceReported = null;
	// Logic Unit data
	private static MethodInfoMap methodInfoMap = null;
	
	/**
	 * Class loader names in slash-separated internal form, seeded in the static block and extended
	 * by addToKnownClassLoaderNames; as a list it allows duplicates.
	 */
	private static final List<String> knownClassLoaders = new ArrayList<>();

	static{
		try{
			klassStore = new KlassObjectMap();
			methodMap = new MethodMap();
			methodsByName = new MethodsByName();
			classWatch = new StringSet();
			fieldWatch = new StringSet();
			propagations = new RequestorRegistry();
			methodInfoMap = new MethodInfoMap();
			volatileValues = new StringMap();
			String[] itemNames = { 
					"java/lang/ClassLoader",          
					"java/net/URLClassLoader",
					"java/security/SecureClassLoader",
					"java/rmi/server/RMIClassLoader", 
					"sun/applet/AppletClassLoader",
					"sun/misc/Launcher$AppClassLoader",
					"org/jboss/classloader/spi/base/BaseClassLoader",
					"org/jboss/modules/ConcurrentClassLoader",
			        "weblogic/utils/classloaders/GenericClassLoader",
			        "weblogic/utils/classloaders/ChangeAwareClassLoader",
			        "weblogic/utils/classloaders/FilteringClassLoader"
			};
			knownClassLoaders.addAll(Arrays.asList(itemNames));
		}catch(Exception exc){
			// The failure is logged, not rethrown, so the class still loads, but any store after
			// the failing step stays null.
			RaceLogger.logBuffered('E', className, "<clinit>", exc.toString());
		}
	}
	
	
	public static void setTIdFqh(long tid, int fqh){
		Repository.last_thread_id = tid;
		Repository.last_TOS_id = fqh;
	}
	
	public static void saveInitialVolatileValue(String fieldName, String fieldValue){
		// Keeps the first value recorded for a field; later calls for the same name do not replace
		// it.
		volatileValues.putIfAbsent(fieldName, fieldValue);
	}
	
	protected static String getVolatileValue(String fieldName){
		return volatileValues.get(fieldName);
	}
	
	public static boolean isMethodInfoMapEmpty(){
		return methodInfoMap.isEmpty();
	}
	
	public static void addLUMethod(int fqh, String methodName, String methodSig, String ownerClass, boolean selector){
		methodInfoMap.addMethodInfo(fqh, methodName, methodSig, ownerClass, selector);		
	}
	
	public synchronized static String getMainMethodClassName(){
		return mainMethodClassName;
	}
	
	public synchronized static void setMainMethodClassName(String mainMC){
		Repository.mainMethodClassName = mainMC;
		CSide.setMainClass(mainMethodClassName);
	}
	
	public static MethodMap gMM(){
		return methodMap;
	}
	
	/**
	 * The class and its methods are stored before the watch checks. The writer is notified only
	 * when volatile-field propagation ran; static-block propagation alone does not trigger it. Any
	 * exception is rethrown as a new Exception whose message starts with this method's name.
	 */
	public static void addClassToRepository1(KlassObject kobj) throws Exception{
		try{
			klassStore.put(kobj);
			methodMap.putAll(kobj.getKlassMethods());
			boolean repositoryChanged = false;	
		    if (classWatch.containsName(kobj.getClassName())){
		    	propagateVolatileFields(kobj);
		    	repositoryChanged = true;
		    }
		    if (fieldWatch.containsName(kobj.getClassName())){
		    	propagateStaticBlocks(kobj);
		    }
		    if (repositoryChanged){
		    	RaceReportHandler.notifyWriter();
		    }
		}catch(Exception exc){
			throw new Exception("addClassToRepository1: " + exc.toString());
		}
	}
	
	
	public static String[] getKlassNamesArray(){
		return klassStore.getClassNames();
	}
	
	public static boolean knownClassLoaderName(String clname){
		return knownClassLoaders.contains(clname);
	}
	
	
	public static void addToKnownClassLoaderNames(String clname){
		knownClassLoaders.add(clname);
	}
		
	public static boolean checkIfClassLoader(String klassName){
		boolean result = false;
		KlassObject kobj = klassStore.get(klassName);
		if (null != kobj){
			result = kobj.getIsClassLoader();
		}
		return result;
	}

	public static boolean checkIfClassIsThread(String klassName){
		boolean result = false;
		KlassObject kobj = klassStore.get(klassName);
		if (null != kobj){
			result = kobj.isThread();
		}
		return result;
	}
	
	public static boolean checkIfClassIsLock(String klassName){
		boolean result = false;
		KlassObject kobj = klassStore.get(klassName);
		if (null != kobj){
			result = kobj.isLock();
		}
		return result;
	}
	
	public static boolean checkIfClassIsCondition(String klassName){
		boolean result = false;
		KlassObject kobj = klassStore.get(klassName);
		if (null != kobj){
			result = kobj.getIsCondition();
		}
		return result;
	}
	
	public static boolean checkIfFieldIsFinal(String klassName, String fieldName){
		boolean result = false;
        KlassObject kobj = klassStore.get(klassName);
        if (null != kobj){
        	ValueMember vmf = kobj.getKlassFields().getMembers().get(fieldName);
        	if (null != vmf){
        		result = vmf.isFinal();
        	}
        }
		return result;
	}
	
	/**
	 * Returns true only when the field is found. The flags are only ever set to true, never
	 * cleared, so data needs at least two entries that start as false.
	 */
	public static boolean checkisFieldVolatileOrFinal(String klassName, String fieldName, boolean [] data){
        boolean result = false;
        KlassObject kobj = klassStore.get(klassName);
        if (null != kobj){
        	ValueMember vmf = kobj.getKlassFields().getMembers().get(fieldName);
        	if (null != vmf){
        		// data[0] is the volatile flag, data[1] the final flag
        		if (vmf.isVolatile()){
        			data[0] = true;
        		}
        		if (vmf.isFinal()){
        			data[1] = true;
        		}
        		result = true;
        	}
        }
        return result;
	}
	
	/**
	 * Unlike the other checks, an unknown class throws instead of leaving defaults; data needs
	 * four slots, filled in the order thread, lock, condition, class loader.
	 */
	public static void checkIfClassIsLockIsThreadIsConditionIsClassLoader(String klassName, Boolean[] data) throws Exception{
		KlassObject kobj = klassStore.get(klassName);
		if (null != kobj){
			data[0] = kobj.isThread();
			data[1] = kobj.isLock();
			data[2] = kobj.getIsCondition();
			data[3] = kobj.getIsClassLoader();
		}else{
		    throw new Exception("Class " + klassName + " not found in repository. Cannot set lock, thread, condition indicators.");
		}

	}
	
	public static KlassObject getKlassObject(String className){
		return klassStore.get(className);
	}
	
	/**
	 * The key is class name plus field name, the same form propagateVolatileFields builds as
	 * fieldSig. Watching the class makes addClassToRepository1 propagate to this method when that
	 * class is added.
	 */
	public static void postQuestion(String klassname, String fieldName, MO methodObject){
		methodsByName.add(klassname+fieldName, methodObject);
		classWatch.addName(klassname);
	}

	/**
	 * The requestor is stored under methodHash, which propagateStaticBlocks later looks up using
	 * the method-map key of a static block.
	 */
	public static void postQuestion2(String propogatedSignature, int methodHash, MO mo, int count){
		propagations.addRequestor(methodHash, mo, count);
		fieldWatch.addName(propogatedSignature);
	}
	
	/**
	 * For each field of the arriving class, finds the methods posted under class plus field name
	 * and marks that field, with its final and static flags, in every member map those methods
	 * access. For final fields it also asks each such method to prepare its volatile signature. An
	 * exception is printed to standard error and ends processing of the remaining fields.
	 */
	private static void propagateVolatileFields(KlassObject kobj){
		try{
			HashMap<String, ValueMember> fields = kobj.getKlassFields().getMembers();
			for (Map.Entry<String, ValueMember> entry:fields.entrySet()){
				ValueMember vm = entry.getValue();
				boolean isFinal = vm.isFinal();
				boolean isStatic = vm.isStatic();
				String fieldSig = kobj.getClassName() + entry.getKey();
				ArrayList<MO> volatileCalls = methodsByName.get(fieldSig);
				if (null != volatileCalls){
					for(MO mo:volatileCalls){
						HashMap<Integer, MemberMap> volatileAccess = mo.getAccessing();
						for (MemberMap m:volatileAccess.values()){
							m.markCalled(fieldSig, isFinal, isStatic);
						}
						if (isFinal){
							mo.prepareVolatileSignature();
						}
					}
				}
			}
		}catch(Exception exc){
			System.err.println(exc.toString());
		}
	}
	
	/**
	 * Only static methods whose prop info is CBPT are handled. Each one's map key is looked up
	 * among pending requestors, and for each requested depth the block's member map at key 0 is
	 * added to the requesting method, after which the block is marked as no longer in transit.
	 * Blocks with no member map at key 0 are skipped.
	 */
	private static void propagateStaticBlocks(KlassObject kobj){
		HashMap<Integer, MO> mthds = kobj.getKlassMethods().getMap();
		for (Map.Entry<Integer, MO> mentry:mthds.entrySet()){
			MO sb = mentry.getValue();
			if ((sb.getMoPropInfo() == PropEnum.CBPT) && (sb.getIsStatic())){
				Integer fqhInt = mentry.getKey();
				ArrayList <MoRequestor> rt = propagations.getRequestors(fqhInt);
				if (null != rt){
					for (MoRequestor mr:rt){
						MO mo = mr.getOwner();
						for (Integer i:mr.getDepths()){
							MemberMap mm = sb.getAccessing().get(0);
							if (null != mm){
							   mo.addAccessingPropagatedBlock(i, mm, sb);
							   sb.setTransit(false);
							}
						}						
					}
				}
			}
		}
	}
	
	public static Boolean findMethodInfoLU(int fqh){
		return methodInfoMap.findMethodInfo(fqh);
	}
	
	/**
	 * Writes one XML entry per method that has at least one invocation. The file's last-modified
	 * time is returned, or -1 if anything throws.
	 */
	protected static long writeProfile(String fileName, long millis){
		long result = -1;
		try {
			ObjectFactory of = new ObjectFactory();
			Profiler profiler = of.createProfiler();
			Profiler.Methods methods = of.createProfilerMethods();
			List<Profiler.Methods.Method> mList = methods.getMethod();
			for (Map.Entry<Integer, MO> mp:methodMap.methods.entrySet()){
				MO mo = mp.getValue();
				long executions = mo.getInvocations();
				if (executions > 0L){
					Profiler.Methods.Method ml = of.createProfilerMethodsMethod();
					ml.setOwner(mo.ownerKlass.getClassName().replace('/', '.'));
					ml.setName(mo.getMethodName());
					ml.setSign(mo.getMethodSignature());
					ml.setExecution(executions);
					// A positive extra count is divided by 1,000,000. Otherwise, with a non-zero
					// millis, each tracked point time l contributes (millis-l)/1000000 truncated
					// separately: millis 5,000,000 with points 3,000,000 and 4,000,000 gives
					// 2+1=3. With no point list no time is set, and with zero millis the time is
					// "?".
					double time = mo.getExtraCount();
					if (time > 0){
						ml.setTime(String.valueOf(time/1000000d));
					}else if (millis != 0){
						List<Long> tlist = ThreadTracker.getInstance().getPointTimes(mo);
						if (null != tlist){
							long interim=0;
							for (Long l:tlist){
								interim += ((millis-l)/1000000L);
							}		
							ml.setTime(String.valueOf(interim));
						}
					}else{
						ml.setTime("?");
					}
					mList.add(ml);
				}
			}
			profiler.setMethods(methods);
			XmlMarshaller.write(profiler, fileName);
		    File f = new File(fileName);
		    result = f.lastModified();
		}catch(Exception e){
			RaceLogger.logToCurrentWriter('E', Repository.class.getName(), null, e.toString());
		}
		return result;
	}
	
	/**
	 * A null filter leaves the previous one in place; the given list is kept by reference, not
	 * copied.
	 */
	public static void setMethodDnsFilter(List<String> filter){
		try{
			if (null != filter){
		        dnsFilter = filter;
			}
		}catch(Exception exc){
			RaceLogger.logBuffered('E', Repository.class.getName(), null, exc.toString());
		}
	}
	
	/**
	 * False for a null name or a missing or empty filter; otherwise the match is an exact list
	 * lookup.
	 */
	public static boolean isInMethodDns(String fqn){
		boolean output = false;
		if ((null != fqn) && (null != dnsFilter) && (!dnsFilter.isEmpty())){
			output = dnsFilter.contains(fqn);
		}
		return output;
	}
	
	/**
	 * Each filter entry has the form "name(sig),class". For example, "run()V,a/b/Worker" looks up
	 * class "La/b/Worker;" and then matches methods named "run" with signature "()V". Every stored
	 * method is then checked against the matched methods. The result is null when no filter method
	 * is found or no conflict is reported.
	 */
	public static String formatPPA(){
		StringBuilder output = null;
		List<MO> foundDnsMethods = null;
		if ((null != dnsFilter) && (!dnsFilter.isEmpty())){
			int idx;
			for (String hit:dnsFilter){
				String mstr[] = hit.split(",");
				KlassObject kob = getKlassObject("L"+mstr[1]+";");
				if (null != kob){
				  idx = mstr[0].indexOf("(");
				  String mname = mstr[0].substring(0, idx);
				  String msig = mstr[0].substring(idx);
				  HashMap<Integer, MO> mObjs = kob.getKlassMethods().getMap();
				  Set<Integer> keys = mObjs.keySet();
				  for (Integer mk:keys){
					  MO mo = mObjs.get(mk);
					  if (mname.equals(mo.getMethodName())){
						  if (msig.equals(mo.getMethodSignature())){
							  if (null == foundDnsMethods){
								  foundDnsMethods = new ArrayList<>();
							  }
							  foundDnsMethods.add(mo);
						  }
					  }
				  }
				}
			}
			if (null != foundDnsMethods){
				raceReported = new HashSet<>();
				Collection<MO> unknownDnsMethods =  methodMap.methods.values();
			    for (MO mo: unknownDnsMethods){
				    String tmp = buildRaceReport(mo, foundDnsMethods);
				    if (tmp != null){
				        if (null == output){
				        	output = new StringBuilder("DNS Methods present in project.\n");
				    	}
			            output.append(tmp);
					}
				}
			}
		}
		return (output != null)?output.toString():null;
	}
	
	/**
	 * When the method differs from a filter method, each member map of the filter method is
	 * compared with each member map of mObj. When it is that same method, each member map is
	 * compared with itself. Reports are deduplicated on the field list plus the hash string of the
	 * filter method, or of mObj itself. Returns null if mObj has no accessing map or nothing new
	 * is reported.
	 */
	private static String buildRaceReport(MO mObj, List<MO> OtherMObjs){
		HashMap<Integer, MemberMap> origMembers = mObj.getAccessing();
		if (null == origMembers){
			return null;
		}
		StringBuilder output = null;
		Set<Integer> keys0 = origMembers.keySet();
		for (MO foundDnsMObj: OtherMObjs){
		  if (foundDnsMObj != mObj){
			HashMap<Integer, MemberMap> accessing = foundDnsMObj.getAccessing();
			Set<Integer> keys = accessing.keySet();
			for (Integer k:keys){
				MemberMap oMembers = accessing.get(k);
				StringBuilder sb = new StringBuilder();
				for (Integer k0:keys0){
					MemberMap origM = origMembers.get(k0);
					String fields = oMembers.collectConflicts(origM);
					if ((null != fields) && (!raceReported.contains(fields+foundDnsMObj.getFullyQualifiedHashString()))){
				        raceReported.add(fields+foundDnsMObj.getFullyQualifiedHashString());
						if (null == output){
							output = new StringBuilder();
						}else {
							// sb is shared across the inner loop, so it is emptied before the next
							// pair is formatted into it.
							sb.delete(0, sb.length());
						}
					    if (formatRacePair(sb, mObj, foundDnsMObj, fields)){
					    	output.append(sb.toString());
					    }
					}
				}
			}
		  }else{
			Set<Integer> keys = origMembers.keySet();
			for (Integer k:keys){
				MemberMap origMembers0 = origMembers.get(k);
				String fields = origMembers0.collectConflicts(origMembers0);
				if ((null != fields) && (!raceReported.contains(fields+mObj.getFullyQualifiedHashString()))){
			        raceReported.add(fields+mObj.getFullyQualifiedHashString());
				    if (null == output){
				        output = new StringBuilder();
			        }
			        String tmp = mObj.getOwnerKlass().getClassName();
			        // Stored class names have the form "La/b/C;", so dropping the first and last
			        // chars prints "a/b/C".
			        output.append(tmp.substring(1, tmp.length()-1));
		            output.append(" ");
			        output.append(mObj.getMethodName());
			        output.append(" ");
			        output.append(mObj.getMethodSignature());
			        output.append("\n");
			        output.append("Possible race contention on:\n");
			        // Fields are separated by ';'. An entry such as "count,static" loses its last
			        // seven chars and prints as "static field count".
			        String ffields[] = fields.split(";");
			        for (String s: ffields){
			        	if (s.contains(",static")){
			        		output.append("static field ").append(s.substring(0, (s.length()-7)));
			        	}else{
			        	    output.append("field ").append(s);
			        	}
			    	    output.append("\n");
				    }
			        output.append("\n");			
				}
			}
		  }
	    }
	return (null != output)?output.toString():null;
	}
	
	// Returns false when the report is to be left out (a constructor of the same class is involved)
	private static boolean formatRacePair(StringBuilder output, MO omo, MO imo, String fields){
		// Once set, skip stays set. It is set only for a non-static field shared by two methods of
		// the same class where either method is a constructor; the caller then ignores whatever
		// was already appended to output.
		boolean skip = false;
		output.append(omo.getOwnerKlass().getClassName().substring(1, omo.getOwnerKlass().getClassName().length()-1));
        output.append(" ");
        output.append(omo.getMethodName());
        output.append(" ");
        output.append(omo.getMethodSignature());
        output.append("\n");
		output.append(imo.getOwnerKlass().getClassName().substring(1, imo.getOwnerKlass().getClassName().length()-1));
        output.append(" ");
        output.append(imo.getMethodName());
        output.append(" ");
        output.append(imo.getMethodSignature());
        output.append("\n");
        output.append("Possible race contention on:\n");
        String ffields[] = fields.split(";");
        for (String s: ffields){
        	if (s.contains(",static")){
        		output.append("static field ").append(s.substring(0, (s.length()-7)));
        	}else{
        		if (omo.getOwnerKlass() != imo.getOwnerKlass()){
        			output.append("field ").append(s);
        		}else{
        			if (omo.getMethodName().equals("<init>") || (imo.getMethodName().equals("<init>"))){
        				skip = true;
        			}else{
                        output.append("field ").append(s);
        			}
        		}
        	}
        	if (!skip){
        	    output.append("\n");
        	}
        }
        if (!skip){
            output.append("\n");
        }
        return !skip;
	}
	
}//end of sum.cside.Repository
