/*
 * A concurrent table from a method's fully qualified hash to its MO; putAll copies a class's
 * MethodRegistry in, and gM looks one up.
 */
package sum.cside;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

public class MethodMap {

		//A very big thread-safe HashMap
		protected ConcurrentHashMap<Integer, MO> methods ;
		
		public MethodMap() {
			this.methods = new ConcurrentHashMap<Integer, MO>(2000, 0.85f, 5);
		}
		
		public MO gM(Integer fullyQualifiedHash) {
			return this.methods.get(fullyQualifiedHash);
		}
		
		void putAll(MethodRegistry registry) {

			Collection<MO> itsMethods = registry.byHash.values();
			for (MO mo : itsMethods) {
				// The key is 0 unless calculateQualifiedHashValue ran, and an equal key replaces
				// the earlier MO.
				this.methods.put(mo.getFullyQualifiedHash(), mo);
			}
		}
		
	}
