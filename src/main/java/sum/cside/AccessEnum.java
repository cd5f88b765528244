/*
 * Four access levels, used for classes, methods and fields alike.
 */
package sum.cside;

public enum AccessEnum {

	PUBLIC ,
	PRIVATE,
	PROTECTED,
	PACKAGE_PRIVATE ;
	
}
