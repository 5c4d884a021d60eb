/*
 * Holds one remote file's name, size in bytes and crc value.
 */
package com.android.Game11Bits;

class RemoteFile {
	String fileName;
	int byteSize;
	long crc;
	
	public RemoteFile(String fileName, int byteSize, long crc)
	{
		this.fileName = fileName;
		this.byteSize = byteSize;
		this.crc = crc;
	}
}
