/*
 * Values for MO.setMoPropInfo; only CBPT also sets the flag that MO.enter and MO.exit check.
 */
package sum.cside;

public enum PropEnum {

	CANTBE_P,
	NODATA,
	CBPT,
	PT;
	
}
