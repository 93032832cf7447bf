/*
 * Stand-in for the ksoap2 library's org.ksoap2.serialization.KvmSerializable, written for this
 * project's callers (dtcpplus.DtcpPlusServiceAction's response classes). The library is not in the
 * registry.
 */
package org.ksoap2.serialization;

import java.util.Hashtable;

/**
 * A response class mapped with SoapSerializationEnvelope.addMapping: its properties are found by
 * the names that getPropertyInfo gives and filled with setProperty.
 */
public interface KvmSerializable {
	Object getProperty(int index);

	int getPropertyCount();

	void getPropertyInfo(int index, @SuppressWarnings("rawtypes") Hashtable properties, PropertyInfo info);

	void setProperty(int index, Object value);
}
