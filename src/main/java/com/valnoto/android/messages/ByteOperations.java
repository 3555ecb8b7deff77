package com.valnoto.android.messages;

import android.annotation.SuppressLint;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Operations with data in byte[].
 */
public final class ByteOperations {

	private ByteOperations(){}

	private static final int BITS_IN_BYTE  = 8;
	private static final int BYTES_IN_INT  = 4;
	private static final int BYTES_IN_LONG = 8;

	private static final byte[] ENCRYPTION_KEY = "BLOWFISH_KEY_PLACEHOLDER".getBytes();
	private static final long XOR_MASK = Long.valueOf("FFF5656F", 16); // XOR MASK
	
	/**
	 * Convert passed int value to byte[] using bitwise operations
	 * 
	 * @param : number
	 *         int value to be converted
	 * @return byte[] bigEndianness
	 */
	public static byte[] intToByteArray(int number) {
		// The mask walks down one byte per step, so the result is big-endian: 0x01020304 gives {1,
		// 2, 3, 4}.
		byte[] byteArray = new byte[BYTES_IN_INT];

		int mask = 0xFF000000;
		for (int k = 0; k<BYTES_IN_INT; k++) {
			// The signed shift fills the mask with ones (0xFFFF0000 after one step). The byte cast
			// drops those extra high bits, so each slot still holds just its own byte.
			byteArray[k] = (byte) ((number & mask) >> ((BYTES_IN_INT-k-1)*BITS_IN_BYTE));
			mask >>= BITS_IN_BYTE;
		}

		return byteArray;
	}

	/**
	 * Convert passed long value to byte[] using bitwise operations
	 * 
	 * @param : number
	 *         long value to be converted
	 * @return byte[] bigEndianness
	 */
	public static byte[] longToByteArray(long number) {
		byte[] byteArray = new byte[BYTES_IN_LONG];

		// Same walk as intToByteArray over 8 bytes: 0x0102030405060708L gives {1, 2, ..., 8}.
		long mask = 0xFF00000000000000L;
		for (int k = 0; k<BYTES_IN_LONG; k++) {
			byteArray[k] = (byte) ((number & mask) >> ((BYTES_IN_LONG-k-1)*BITS_IN_BYTE));
			mask >>= BITS_IN_BYTE;
		}

		return byteArray;
	}

	/**
	 * Convert passed String to byte[] using the default charset
	 * 
	 * @param : string
	 *         String value to be converted
	 * @return byte[]
	 */
	public static byte[] stringToByteArray(String string){
		// Uses the platform default charset, so decode with the same one (see byteArrayToString).
		return string.getBytes();
	}

	/**
	 * Create a byte from the binary strings (bigEndianness)
	 * 
	 * @param binaryString
	 *         The binary string
	 *
	 * @exception MessageException
	 *         if the binary string does not have only 1 or 0 or has more than 8 chars
	 *
	 * @return byte
	 */
	public static byte createByteByBinaryString(String binaryString) throws MessageException {
		//Check at least if has any error
		if(binaryString.length()>8){
			throw new MessageException("Number too large, a byte do not have more than 8 bits");
		}

		// An empty string passes both checks and yields 0.
		byte data = 0;
		byte mask = 1; //Check if is 1 or 0
		
		//Create the byte
		for(int i = binaryString.length()-1; i >= 0; i--){
			if(binaryString.charAt(i) == '1'){
				data |= mask;
			}else if(binaryString.charAt(i) != '0'){
				throw new MessageException("Malformed binary string");
			}
			mask <<= 1;
		}
		
		return data;
	}
	
	/**
	 * Changes the (bigEndianness / littleEndianness) of the byte array
	 * 
	 * @param array
	 *            The bytes to change
	 *
	 * @return the byte[] changed
	 */
	public static byte[] changeEndianness(byte[] array){
		
		// Always returns a new array and leaves the input as it was.
		byte[] rtnBytes = new byte[array.length];
		for(int i = 0; i < array.length; i++){
			rtnBytes[i] = array[array.length-i-1];
		}
		return rtnBytes;
	}

	/**
	 * Create padding by the bytes to encrypt
	 * 
	 * @param array
	 *            The bytes to make padding
	 *
	 * @return the byte[] with padding
	 */
	public static byte[] createPadding(byte[] array){
		
		// Always adds 1..8 spaces. A length already a multiple of 8 gets a full block of 8, and
		// empty input becomes 8 spaces.
		int paddTimes = 8 - (array.length % 8);
		
		// add some space
		byte[] paddingString = new byte[paddTimes];
		
		for(int i = 0; i < paddingString.length; i++){
				paddingString[i] = ' ';
		}

		return concatByteArray(array, paddingString);
	}
	
	/**
	 *Concatenates two '[]' 
	 *
	 *@param byteArrayOne
	 *          The first '[]'
	 *@param byteArrayTwo
	 *          The second '[]'
	 *
	 *@return the new '[]' concat
	 */
	public static byte[] concatByteArray(byte[] byteArrayOne, byte[] byteArrayTwo){
		
		byte[] next_array = new byte[byteArrayOne.length + byteArrayTwo.length];
    
		System.arraycopy(byteArrayOne,0,next_array,0, byteArrayOne.length);
		System.arraycopy(byteArrayTwo, 0, next_array, byteArrayOne.length, byteArrayTwo.length);
    
		return next_array;
	}
	
	/**
	 *Convert the [] to String
	 *
	 *@param array
	 *			 The [] that need to be converted
	 *
	 *@return the [] into a the text
	 */
	public static String byteArrayToString(byte[] array){
		return new String(array);
	}

	/**
	 * Generate the CRC32 (littleEndianness)
	 * 
	 * @param array
	 *            Bytes to generate the CRC32
	 *
	 * @return byte[] CRC32
	 */
	public static byte[] getCRC32(byte[] array){
		
		// The CRC auxiliar object
		CRC32 createdCRC = new CRC32();
		// Update the payloadBytes
		createdCRC.update(array);
		
		//The low 32 bits of the CRC in ByteArray Big Endian
		byte[] createdCRCByteArray = Arrays.copyOfRange(ByteOperations.longToByteArray(createdCRC.getValue()), 4, 8);
		
		// return the 32 bits CRC reversed (little Endianness)
		return changeEndianness(createdCRCByteArray);
	}

	/**
	 * Generate the Mask for messages
	 * 
	 * @return byte[] an aleatory XOR of 32 bits
	 */
	public static byte[] createXORBytes(){
		
		// The aleatory XOR 
		byte[] XOR = new byte[BYTES_IN_INT];
		new Random().nextBytes(XOR);
		
		// The low 32 bits of the mask in ByteArray Big Endian
		byte[] mask = Arrays.copyOfRange(longToByteArray(ByteOperations.XOR_MASK), 4, 8);
		
		try{
			byte[] randomPlusMask = new byte[BYTES_IN_INT];
			for(int i = 0; i<BYTES_IN_INT;i++){
				// Applies the mask 
				randomPlusMask[i] = (byte) (XOR[i] & mask[i]);
			}
			
			//Reverse the byte order
			randomPlusMask = changeEndianness(randomPlusMask);
			
			//Return the aleatory mask
			return randomPlusMask;
			
		} catch (Exception e) { e.printStackTrace(); }
		//return only randomBytes
		return XOR; //ELSE
	}

	/**
	 * Encrypt the byte[] passed with Blowfish
	 * 
	 * @return byte[] the encrypted bytes
	 */
	@SuppressLint("TrulyRandom")
	public static byte[] getBlowfish(byte[] payload){
		try{
			//Pad to a multiple of 8 bytes
			if(payload.length % 8 != 0){
				payload = ByteOperations.createPadding(payload);
			}
			
			SecretKeySpec key = new SecretKeySpec(ENCRYPTION_KEY, "Blowfish");
			Cipher cipher = Cipher.getInstance("Blowfish/ECB/NoPadding");
			// Any exception below falls through to return the payload padded but not encrypted.
			cipher.init(Cipher.ENCRYPT_MODE, key);

			//Return the encrypt message bytes
			return cipher.doFinal(payload);

		} catch (Exception e) { e.printStackTrace(); }
		// else return the unencrypted bytes
		return payload;
	}
	
	/**
	 * To represent a byte array as a HEX string
	 * 
	 * @param bytes The bytes to convert
	 *
	 * @return A string with the array
	 */
	public static String byteArrayToLiteralString(byte[] bytes){
        StringBuilder toPrint = new StringBuilder();
        for (byte element: bytes){
        	// No leading zero and a trailing space per byte: {0x0a, 0xff} prints "a ff ".
        	toPrint.append(Integer.toString(element & 0xff, 16));
        	toPrint.append(" ");
        }
        return toPrint.toString();
	}
	
	/**
	 * Generate the CRC32
	 * 
	 * @param payload
	 *            message to generate the CRC32 checksum
	 *
	 * @return CRC32 converted to string
	 */
	public static String getCRC32String(String payload){
		
		// The CRC auxiliar object
		CRC32 createdCRC = new CRC32();
		// Update the payloadBytes
		createdCRC.update(payload.getBytes());
		
		// Return the long to String
		return String.valueOf(createdCRC.getValue());
	}

	public static String base64Encode(String payload){
		byte[] data = null;

		try {
			// UTF-8 is always supported, so this catch is not reached in practice.
			data = payload.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Base64.DEFAULT wraps long output and appends a newline.
		return Base64.encodeToString(data, Base64.DEFAULT);
	}

	public static String base64Decode(String encrypt){

		// Input that is not valid Base64 throws IllegalArgumentException here.
		byte[] data = Base64.decode(encrypt, Base64.DEFAULT);
		String text = null;
		try {
			text = new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return text;
	}
}
