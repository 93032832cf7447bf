/*
 * Keeps a device whitelist of manufacturer, model name and model number entries, parsing it from
 * CSV text and caching it in a private app directory. updateWhiteList is the entry point: a
 * non-empty string is parsed and also written to the cache, while null or empty input falls back
 * to reading the cached file. Parsing from a string and from the file both go through readEntries,
 * and both cache paths locate the file through getCacheFile. Errors are logged rather than thrown,
 * so callers get a null or empty list instead of an exception.
 */
package com.belrobex.dixim.android.remoteaccess;

import android.content.Context;
import android.util.Log;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.csv.QuoteMode;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WhiteListCache {
	/**
	 * Returns null only for null input; otherwise it delegates to readEntries, which returns an
	 * empty list rather than null when reading fails.
	 */
	private static List<DeviceIdentity> parseList(String list) {
		List<DeviceIdentity> ret = null;
		if (list == null) {
			Log.e(WhiteListCache.class.getSimpleName(), "list = " + list);
		} else {
			StringReader reader = new StringReader(list);
			ret = readEntries(reader);
		}
		return ret;
	}
	private static File getCacheFile(Context context) {
		// Resolves through the application context, so every caller reaches the same directory
		// whichever Context it passes.
		File base = context.getApplicationContext().getDir("whiteList", Context.MODE_PRIVATE);
		return new File(base, "whiteList.csv");
	}
	private static List<DeviceIdentity> readEntries(Reader reader) {
		List<DeviceIdentity> list = new ArrayList<DeviceIdentity>();
		CSVParser csvParser = null;
		try {
			csvParser = new CSVParser(reader, CSVFormat.DEFAULT);
			for(CSVRecord tmpIter : csvParser.getRecords()){
				String manufacturer = null;
				String modelName = null;
				String modelNumber = null;
				// each record holds alternating key and value fields
	            for (int i = 0; i < tmpIter.size(); i += 2) {
	    			// Unknown keys are skipped, and a key absent from the record leaves its field
	    			// null; for example, "manufacturer,Acme,modelName,X1" gives
	    			// DeviceIdentity(Acme, X1, null).
	    			if ("manufacturer".equals(tmpIter.get(i))) {
	    				manufacturer = tmpIter.get(i + 1);
			        } else if ("modelName".equals(tmpIter.get(i))) {
			        	modelName = tmpIter.get(i + 1);
			        } else if ("modelNumber".equals(tmpIter.get(i))) {
			        	modelNumber = tmpIter.get(i + 1);
			        }
	            }
				// A record is added even when no key matched, producing an entry with all three
				// fields null.
				DeviceIdentity device = new DeviceIdentity(manufacturer, modelName, modelNumber);
				list.add(device);
			}
		} catch (IOException e) {
			// getRecords reads everything before the loop starts, so a read failure there returns
			// an empty list.
			e.printStackTrace();
		} finally {
			if (csvParser != null) {
				try {
					csvParser.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return list;
	}

	public static List<DeviceIdentity> updateWhiteList(Context context, String whitelist) {
		List<DeviceIdentity> ret = null;
		// No fresh list was supplied, so the last cached list is returned and the cache file is
		// left untouched.
		if (whitelist == null || whitelist.equals("")) {
			ret = readCachedList(context);
		} else {
			ret = parseList(whitelist);
			// writeCache parses the text again and writes only when that parse yields at least one
			// entry, so text with no records keeps the old file.
			writeCache(context, whitelist);
		}
		return ret;
	}

	private static List<DeviceIdentity> readCachedList(Context context) {
		File cache = getCacheFile(context);
		List<DeviceIdentity> ret = null;
		try {
			ret = readEntries(new FileReader(cache));
		} catch (FileNotFoundException e) {
			// A missing cache returns null, unlike an empty file, which yields an empty list.
			Log.i("****", "no cache file.");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	public static boolean hasCacheFile(Context context) {
		boolean ret = false;
        File cache = getCacheFile(context);
        if(cache == null){
        	ret = false;
        } else if(cache.exists()) {
       	 	ret = true;
        }
        return ret;
	}

	public static void logWhiteList(List<DeviceIdentity> list){
		// Null and empty lists both log the same single line.
		if(list != null && list.size() > 0 ){
			DeviceIdentity deviceIdentity = null;
			Log.i("***", "=== in");
			int index = 1;
			for(Iterator iterator = list.iterator(); iterator.hasNext();){
				deviceIdentity = (DeviceIdentity)iterator.next();
				// Only non-null fields are logged, each followed by a comma, e.g. "[1]
				// manufacturer:Acme,modelName:X1,".
				String str = "";
				if(deviceIdentity.getManufacturer() != null){
					str = str + "manufacturer:" + deviceIdentity.getManufacturer() + ",";
				}
				if(deviceIdentity.getModelName() != null){
					str = str + "modelName:" + deviceIdentity.getModelName() + ",";
				}
				if(deviceIdentity.getModelNumber() != null){
					str = str + "modelNumber:" + deviceIdentity.getModelNumber() + ",";
				}
				Log.i("***", "[" + index + "] " + str);
				index++;
			}
			Log.i("***", "=== out");
		}else{
			Log.i("***", "!!!! no WhiteList !!!!");
		}
	}

	private static void writeCache(Context context, String whitelist) {
		List<DeviceIdentity> list = parseList(whitelist);
		if(list != null && list.size() > 0){
			File cache = getCacheFile(context);
			BufferedWriter writer = null;
			CSVPrinter csvPrinter = null;
			try {
				// Opening the FileOutputStream truncates the existing file, so each write replaces
				// the whole cache.
				writer = new BufferedWriter(
                        new OutputStreamWriter(
                        		new FileOutputStream(cache), "utf-8"));
				csvPrinter = CSVFormat.DEFAULT.withQuoteMode(QuoteMode.MINIMAL).print(writer);
				for(final DeviceIdentity device : list) {
					// Each entry is written as one record built by toKeyValueList, which
					// readEntries must be able to read back as key and value pairs.
					csvPrinter.printRecord(device.toKeyValueList());
				}
				csvPrinter.flush();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (csvPrinter != null) {
					try {
						csvPrinter.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

		}
	}
}
