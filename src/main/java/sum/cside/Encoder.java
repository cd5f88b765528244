/*
 * Encrypts byte data into lowercase hex text and decrypts such text back, using one password-based
 * cipher per process. getInstance lazily builds the single instance, whose constructor runs init.
 * init chooses the password source from CSide settings, derives the secret key, creates the
 * cipher, and sets ready only if every step succeeds. encode and decode check ready and pass text
 * through unchanged when it is false, so callers work whether or not the cipher could be built.
 * encrypt and decode are synchronized because both re-initialise the one shared Cipher before each
 * use.
 */
package sum.cside;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import sum.util.AgentConstants;
import sum.util.SumConfig;

public class Encoder {
	
	private static Encoder instance = null;
	
	private PBEKeySpec keySpec;
	private PBEParameterSpec paramSpec;
	private SecretKeyFactory keyFactory;
	private SecretKey secretKey;
	private Cipher cipher;
	private boolean ready = false;
	
	// Salt
	private final byte[] salt = {
	(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
	(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 };
	
	// Iteration count
	private final int iterationCount = 19;
	
	/**
	 * shiftBytes turns these bytes, with the shift from AgentConstants, into the algorithm name;
	 * the same name selects both the key factory and the cipher.
	 */
	private final byte[] encodedAlgorithm = 
	{(byte) 0x4F, (byte) 0x41, (byte) 0x44, (byte)0x56, (byte)0x68, (byte)0x73, (byte)0x67, (byte)0x4c, 
		(byte) 0x43, (byte) 0x34, (byte) 0x40, (byte)0x6D, (byte)0x63, (byte)0x43, (byte)0x44, (byte)0x52};	 
		
	/**
	* Constructor
	*/

	private Encoder(){
		init();
	}
	
	/**
	 * Synchronized so that two threads calling at once cannot each construct an instance and run
	 * init twice.
	 */
	public static synchronized Encoder getInstance(){		
		if (instance == null){			
			instance = new Encoder();
		}
		return instance;
	}

	public static Encoder create(){
		return getInstance();
	}
    
	/**
	 * Adds delta to every byte, wrapping within the byte range, and decodes the result with the
	 * platform default charset; for example, byte 10 with delta 3 becomes 13.
	 */
	private String shiftBytes(byte[] bites, int delta){
		byte[] out = new byte[bites.length];		
		for (int i=0; i<bites.length; i++){
			out[i] = (byte) (bites[i] + delta);
		}
		return new String(out);
	}
	
	@Override
	public Object clone()throws CloneNotSupportedException {
    	//you can't clone this object
    	throw new CloneNotSupportedException(); 
	}
	
	/**
	 * Turns each input char into three chars, so the output is three times as long. The first is
	 * the letter at c%26, the second is the symbol at c%37 in the 37-entry table, and the third is
	 * the letter at 2*(c%26), which is at most 50 and so stays inside the 52 letters. For 'A'
	 * (65), 65%26=13 gives 'N', 65%37=28 gives '1' and 26 gives 'a', so the result is "N1a".
	 */
	final char[] scramble(final char[] psw){
		//special characters
		char[] srtable = {'~','`','!','@','#','$','%','^','&','*','(',')'
				,'_','-','+','=','[',']','{','}',':',';','<','>',',','.','?','0'
						,'1','2','3','4','5','6','7','8','9',};
		//alphabet
		String alph = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
		StringBuffer output = new StringBuffer();
		int index;
		int w;
		for (int i=0; i<psw.length; i++){
			index = psw[i] % 26;
			w = psw[i] % 37;
			output.append(alph.substring(index,index+1));
			output.append(srtable[w]);
			index *= 2;
			output.append(alph.substring(index,index+1));
		}
		return output.toString().toCharArray();
	}
	
	/**
	 * The password is the scrambled default key chars when CSide.getVerbose() returns
	 * Boolean.TRUE, the host name when not deferred, and buildPassword otherwise. The three caught
	 * exceptions leave ready false, which turns encode and decode into pass-throughs.
	 */
	private void init(){
		try{
			// Create PBE parameter set
			paramSpec = new PBEParameterSpec(salt, iterationCount);
			if(CSide.getVerbose() == Boolean.TRUE){
			  this.keySpec = new PBEKeySpec(scramble(AgentConstants.getDefaultKeyChars()));
			}else{
				if (!CSide.isDeferred()){
					this.keySpec = new PBEKeySpec(CSide.getHostName().toCharArray());
				}else{
					this.keySpec = new PBEKeySpec(buildPassword());
				}
			}
			this.keyFactory = SecretKeyFactory.getInstance(shiftBytes(encodedAlgorithm, AgentConstants.getShift()));
			this.secretKey = this.keyFactory.generateSecret(this.keySpec);
			this.cipher = Cipher.getInstance(shiftBytes(encodedAlgorithm, AgentConstants.getShift()));
			this.ready = true;

		}catch(NoSuchPaddingException e){

		}catch(InvalidKeySpecException ex2){

		}catch(NoSuchAlgorithmException ex3){

		}
	}
	
	/**
	* Encrypt byte array
	*/
	public synchronized byte[] encrypt(byte[] inputb){
		byte[] value = null;
		if (this.ready){
		  try{
			  // Re-initialised on every call because decode may have left the shared cipher in
			  // decrypt mode. The result stays null when the cipher is not ready or any caught
			  // exception occurs.
			  this.cipher.init (Cipher.ENCRYPT_MODE, this.secretKey, paramSpec);
			  value = cipher.doFinal(inputb);

		    }catch(BadPaddingException ex){
			
		    }catch(IllegalBlockSizeException exc2){
			
		    }catch(InvalidKeyException exc3){
			
		    }catch(InvalidAlgorithmParameterException exc4){
			
		    }
		 }
		 return value;
	}
	 
	/**
	* Time to do some encryption ...
	*/
	public String encryptToHex(byte[] data){
		String outb = null;
		byte[] encrypted = encrypt(data);
		// A null from encrypt, meaning not ready or failed, gives a null result here instead of
		// hex.
		if (encrypted != null){
			outb = toHex(encrypted);
		}
		return outb;
	}
	
	/**
	* Hex of the encrypted bytes when the cipher is ready, else the text unchanged
	*/
	public String encode(byte[] data){
		return this.ready ? encryptToHex(data) : new String(data);
	}

	/**
	* Reverse of encode: the decrypted text of hex input when the cipher is ready, else the text
	* unchanged. Input that is not such hex is also returned unchanged.
	*/
	public synchronized String decode(byte[] data){
		String text = new String(data);
		if (this.ready){
			try{
				// Reads two hex digits per byte; the length is halved with the remainder dropped,
				// so an odd trailing digit is ignored. A non-hex digit or a failed decryption
				// lands in the catch, which keeps the original text.
				byte[] bb = new byte[text.length() / 2];
				for (int i=0; i<bb.length; i++){
					bb[i] = (byte) Integer.parseInt(text.substring(2*i, 2*i + 2), 16);
				}
				this.cipher.init (Cipher.DECRYPT_MODE, this.secretKey, paramSpec);
				text = new String(cipher.doFinal(bb));
			}catch(Exception ex){
				// not produced by encode: left as it is
			}
		}
		return text;
	}

	/**
     * Convert an array of bytes into a string of hex digits
	 */
	public static String toHex(byte[] bb) {	 
	    // Masking with 0xFF maps each byte to 0..255, and values below 16 get a leading zero, so
	    // every byte gives exactly two lowercase digits: -1 gives "ff" and 10 gives "0a".
	    StringBuilder buf = new StringBuilder(bb.length*2);	    
	    // Iterate through each byte in the array
	    for (int i=0; i < bb.length; i++) {
	        // Translate the byte into two hex digits
	        if (((int)bb[i] & 0xFF) < 0x10) {
	            buf.append("0"); // Append leading zero for single digit
	        }
	        buf.append(Long.toString((int)bb[i] & 0xFF, 16));
	    }
	    return buf.toString();
	}
	 
	/**
	 * Builds the password from the LICENSE_SRV_IUSER setting. Every '@' is replaced by the
	 * setting's length in decimal, a '$' is added if the length is odd, the text is lowercased,
	 * and each adjacent pair is swapped. For example, "a@bc" (length 4) becomes "a4bc" and then
	 * "4acb".
	 */
	private char[] buildPassword(){
		String temp = SumConfig.getInstance().getServerSetting("LICENSE_SRV_IUSER");
		String tmpPsw = temp.replace("@", String.valueOf(temp.length()));
		if (tmpPsw.length() % 2 != 0){
			tmpPsw += "$";
		}
		char[] cchars = tmpPsw.toLowerCase().toCharArray();
		int temp2;
		for (int i=0, till=(cchars.length - 1); i<till; i+=2){
			temp2 = cchars[i];
			cchars[i] = cchars[i+1];
			cchars[i+1] = (char) temp2;
		}
		return cchars;
	}
	
}
