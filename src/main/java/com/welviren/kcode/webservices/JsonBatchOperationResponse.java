/*
 * Plain holder of two integer codes and a contacts string.
 */
package com.welviren.kcode.webservices;

public class JsonBatchOperationResponse {
	public int toNative,operation;
	public String contacts;
}
