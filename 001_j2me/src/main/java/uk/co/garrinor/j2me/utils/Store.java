package uk.co.garrinor.j2me.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Wrapper around an RMS record store<br>
 * Commonly used to retrieve values
 */
public class Store {
	private RecordStore recordStore = null;

	/**
	 * Opens the named record store, creating it if requested
	 */
	public Store(String storeName, boolean createIfNonExistent) {
		try {
			// On failure recordStore stays null, and close then does nothing.
			recordStore = RecordStore.openRecordStore(storeName,
					createIfNonExistent);
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * If the number of records is zero delete the record store
	 */
	public void close() throws RecordStoreNotOpenException, RecordStoreException {
		if (recordStore == null)
			return;

		// if it is empty, delete it before leaving
		if (recordStore.getNumRecords() == 0) {
			// The name must be read while the store is still open, and the store is deleted only
			// after it has been closed.
			String storeName = recordStore.getName();
			recordStore.closeRecordStore();
			RecordStore.deleteRecordStore(storeName);
		} else
			recordStore.closeRecordStore();
	}

	/**
	 * Add an int to a record store
	 */
	public void insert(int i) {
		// The int is stored as decimal text, so read later returns a string such as "42".
		insert(String.valueOf(i));
	}

	/**
	 * Add a string to a record store
	 */
	public synchronized void insert(String s) {
		byte[] data;
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		DataOutputStream dOut = new DataOutputStream(os);
		try {
			dOut.writeUTF(s);
		} catch (IOException e) {
			System.out.println(e);
			e.printStackTrace();
		}
		data = os.toByteArray();

		try {
			// add new record at the end of the list
			recordStore.addRecord(data, 0, data.length);
		} catch (RecordStoreException e) {
			System.out.println(e);
			e.printStackTrace();
		}
	}

	/**
	 * Delete a particular record.
	 */
	public synchronized void delete(int recordNb) throws RecordStoreException {
		try {
			recordStore.deleteRecord(recordNb);
		} catch (RecordStoreException e) {
			System.out.println(e);
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Update a particular record.
	 */
	public synchronized void update(int recordNb, String s) {
		byte[] data;
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		DataOutputStream dOut = new DataOutputStream(os);
		try {
			dOut.writeUTF(s);
		} catch (IOException e) {
			System.out.println(e);
			e.printStackTrace();
		}
		data = os.toByteArray();

		try {
			// overwrite the existing record
			recordStore.setRecord(recordNb, data, 0, data.length);
		} catch (RecordStoreException e) {
			System.out.println(e);
			e.printStackTrace();
		}
	}

	/**
	 * Return an enumeration of all records, unfiltered and unsorted
	 */
	public synchronized RecordEnumeration enumerate()
			throws RecordStoreNotOpenException {
		// keepUpdated is false, so later changes to the store do not show up in this enumeration.
		return recordStore.enumerateRecords(null, null, false);
	}

	/**
	 * Split a record at the given delimiter
	 */
	public String[] split(int index, char delimiter)
			throws RecordStoreNotOpenException, InvalidRecordIDException,
			RecordStoreException, IOException {
		if (index == 0)
			return null;

		if (index > recordStore.getNumRecords())
			return null;

		char rec[] = read(index).toCharArray();
		Vector v = new Vector();
		StringBuffer sb = new StringBuffer("");
		char c;
		for (int i = 0; i < rec.length; i++) {
			c = rec[i];
			if (c == delimiter) {
				v.addElement(sb.toString());
				sb = new StringBuffer("");
			} else {
				sb.append(c);
			}
		}
		// Text after the last delimiter is always added, so "a,b," gives three parts and the last
		// one is empty.
		v.addElement(sb.toString());
		String result[] = new String[v.size()];
		int i = 0;
		for (Enumeration e = v.elements(); e.hasMoreElements();) {
			result[i] = (String) e.nextElement();
			i++;
		}
		return result;
	}

	/**
	 * Read a particular record
	 */
	public String read(int index) throws RecordStoreNotOpenException,
			InvalidRecordIDException, RecordStoreException, IOException {
		// Record IDs start at 1, so 0 and any index above the record count return null instead of
		// throwing.
		if (index == 0)
			return null;

		if (index > recordStore.getNumRecords())
			return null;

		// a byte array to receives elements from record store
		byte rec[] = recordStore.getRecord(index);
		// the record holds the string as insert and update wrote it, with writeUTF
		return new DataInputStream(new ByteArrayInputStream(rec)).readUTF();
	}

	/**
	 * Often values are stored in separated row delimited by a delimiter, this
	 * function returns the id of the first record whose value at the given
	 * column matches the key, or 0 if none does
	 */
	public int find(char delimiter, String searchedKey, int column) {
		int i = 0;
		boolean found = false;
		try {
			// Record IDs are probed from 1 upward: SavedForm's Delete keeps them without gaps.
			while (i <= size() && !found) {
				i++;
				System.out.println(i);
				String[] parts = split(i, delimiter);
				String recordKey = parts[column];
				if (recordKey.equalsIgnoreCase(searchedKey)) {
					found = true;
				}
			}
		} catch (Exception e) {
			// Any failure while scanning ends the search with 0, for example a record with fewer
			// columns than requested. 0 is never a valid record ID.
			i = 0;
		}
		if (found)
			return i;
		else
			return 0;
	}

	/**
	 * Delete all content stored
	 */
	public void deleteAll() {
		try {
			RecordEnumeration re = enumerate();
			while (re.hasNextElement()) {
				int rank = re.nextRecordId();
				delete(rank);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Return the number of records, or -1 if the store is not open
	 */
	public int size() {
		try {
			System.out.println(recordStore.getNumRecords());
			return recordStore.getNumRecords();
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
			return -1;
		}
	}
}
