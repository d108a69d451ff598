/*
 * Carries one named resource for transfer, either as an in-memory byte array or as a file, along
 * with its MIME type. Each constructor sets only one source and leaves the other null, and
 * hasFile() and hasByteArray() tell which one was set.
 */
package com.dalvefen.sg.common;

import java.io.File;

public class VResource
{
	private final byte[] byteArray;
	private final File file;
	private final String name;
	private final String mimeType;
	
	public VResource(final byte[] byteArray, final String name, final String mimeType)
	{
		this.byteArray = byteArray;
		this.file = null;
		this.name = name;
		this.mimeType = mimeType;
	}
	
	public VResource(final File file, final String mimeType)
	{
		this.byteArray = null;
		this.file = file;
		// The file must not be null, since its name is read here.
		this.name = this.file.getName();
		this.mimeType = mimeType;
	}
	
	public boolean hasFile() { return this.file != null;}
	public boolean hasByteArray() { return this.byteArray != null;}
	
	public byte[] getByteArray() { return byteArray;}
	public File getFile() { return file;}
	public String getName() { return name;}
	public String getMimeType() { return mimeType;}
}
