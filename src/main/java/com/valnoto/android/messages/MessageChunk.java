package com.valnoto.android.messages;

/**
 * A fixed-length byte block; its length is set at construction and setData never changes it.
 */
public class MessageChunk {

	public static enum Endianness{
		BIG_ENDIAN,
		LITTLE_ENDIAN;
	}

	private byte[] data;
	private Endianness endianness;

	public MessageChunk(byte data){
		this(new byte[]{data}, Endianness.BIG_ENDIAN);
	}

	public MessageChunk(byte[] data){
		this(data, Endianness.BIG_ENDIAN);
	}

	public MessageChunk(int capacity){
		this(capacity, Endianness.BIG_ENDIAN);
	}

	public MessageChunk(byte data, Endianness endianness){
		this(new byte[]{data}, endianness);
	}

	public MessageChunk(byte[] data, Endianness endianness){
		// Keeps the caller's array itself, so outside changes to it show through.
		this.data = data;
		this.endianness = endianness;
	}

	public MessageChunk(int capacity, Endianness endianness){
		// Starts zero-filled.
		this.data = new byte[capacity];
		this.endianness = endianness;
	}

	/**
	 * Get the bytes of this chunk
	 * 
	 * @return byte[] of the chunk
	 */
	public byte[] getData() {
		return data;
	}

	/**
	 * Copy the given bytes into this chunk, aligned by the endianness
	 * 
	 * @param data, the bytes to copy, not longer than the chunk
	 * 
	 * @return void
	 */
	public void setData(byte[] data) throws MessageException {

		// Shorter data is aligned by endianness and the other bytes keep their old values. In a
		// zeroed 4-byte chunk, {1, 2} gives {0, 0, 1, 2} for BIG_ENDIAN and {1, 2, 0, 0} for
		// LITTLE_ENDIAN.
		if(this.data.length >= data.length){
			if(this.endianness == Endianness.BIG_ENDIAN){
				for(int i = 0; i< data.length; i++){
					this.data[this.data.length-i-1] = data[data.length-i-1]; //Turn into Big Endian
				}
			}else{
				for(int i = 0; i< data.length; i++){
					this.data[i] = data[i]; //Little Endian
				}
			}
		}else{
			throw new MessageException("The new data need to be equal or less than actual data");
		}
	}

	/**
	 * The endianness of the chunk
	 * 
	 * @return Endianness
	 */
	public Endianness getEndianness() {
		return endianness;
	}

	/**
	 * Return the length of the byte array.
	 * 
	 * @return int
	 */
	public int length(){
		return data.length;
	}
	
	@Override
	public String toString() {
        StringBuilder toPrint = new StringBuilder();
        toPrint.append("[ ");

        for (byte element : data){
        	// Signed decimal, so 0xFF prints as -1.
        	toPrint.append(Integer.toString(element, 10));
        	toPrint.append(" ");
        }
        
        //Close the Array
        toPrint.append(" ]");
        return toPrint.toString();
	}
}
