/*
 * Value kinds: void, the eight Java primitive types, and references.
 */
package sum.cside;

public enum ValueTypeEnum {
	VOID
	,BOOLEAN
	,CHAR
	,BYTE
	,SHORT
	,INT
	,FLOAT
	,LONG
	,DOUBLE
	,REF
}
