/*
 * Stand-in for the ksoap2 library's org.ksoap2.serialization.PropertyInfo, written for this
 * project's callers (dtcpplus.DtcpPlusServiceAction). The library is not in the registry.
 */
package org.ksoap2.serialization;

/**
 * Name and type of one property, filled in by KvmSerializable.getPropertyInfo.
 */
public class PropertyInfo {
	public static final Class<String> STRING_CLASS = String.class;

	public String name;
	public Object type;
}
