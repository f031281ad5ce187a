/*
 * Declares no methods, so implementing it requires nothing further.
 */
package com.quataza.app.utils;

public interface GetTokenCallback 
{
	
}
