/*
 * Non-instantiable holder: the private constructor stops anyone from creating instances.
 */
package com.belrobex.dixim.android.definitions;

public final class ConstantsHolder 
{
	private ConstantsHolder()
	{
	}
}
