package sum.cside;

//FRWA = FieldReadWriteAccessEnum
public enum FRWA {

	/**
	 * Each ordinal equals the bit value beside it, so READWRITE is READ or WRITE.
	 */
	INVALID  , //0x0
	READ     , //0x01
    WRITE    , //0x02
    READWRITE; //0x03
	
}
