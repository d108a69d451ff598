/*
 * Maps MyContact and SmartGlass objects to rows of the contact and device tables and back, going
 * through DataBaseConfig's shared helper. Inserts first look up the primary key and skip
 * duplicates. Phone lists are stored as a JSON array string, built by getStrPhones and parsed
 * again in getContactList. Deleting a contact also deletes its SMS rows that share the contactid.
 */
package com.drabenor.sg.partner.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.dalvefen.sg.partner.ui.models.SmartGlass;
import com.dalvefen.sg.shared.models.MyContact;
import com.dalvefen.sg.shared.models.PhoneType;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataBaseUtil {

	public long insertContactItem(MyContact contact){
		long result = 0;
		// A lookup by id guards against duplicates: if a row already exists, nothing is inserted
		// and 0 is returned.
		int size = getContactList("contactid = ?", new String[]{contact.getContactId()}).size();
		if(size == 0){
		
		ContentValues cv = new ContentValues();
		cv.put("contactid", contact.getContactId());
		cv.put("creation_time", contact.getCreateTime());
		cv.put("modified_time", contact.getModefiedTime());
		cv.put("default_phone", contact.getDefaultPhone());
		cv.put("contact_name", contact.getDisplayName());
		cv.put("phones", getStrPhones(contact));
		cv.put("contact_type", contact.getType());
		// Only the first image URL is stored, and a null or empty list stores an empty string.
		if(contact.getImageUrls() != null){
			if(contact.getImageUrls().size()>0){
				cv.put("default_headurl", contact.getImageUrls().get(0));
			}else{
				cv.put("default_headurl", "");
			}
		}else{
			cv.put("default_headurl", "");
		}
		
		
		// insertItem returns the new row id, or -1 on failure, whereas an exception thrown here
		// yields 1.
		try {
			result = DataBaseConfig.getDbhelper().insertItem(DataBaseHelper.TABLE_CONTACT, cv);

		} catch (Exception e) {
            Log.i("move", e.getMessage());
            result = 1;

		}
		}

		return result;
	}
	
	
	/**
	 * Only the editable fields are written, so creation time, type and head URL keep their stored
	 * values. The result is the number of rows changed, which is 0 if the id is absent.
	 */
	public long updateContact(MyContact contact){
		ContentValues cv = new ContentValues();
		cv.put("modified_time", contact.getModefiedTime());
		cv.put("default_phone", contact.getDefaultPhone());
		cv.put("contact_name", contact.getDisplayName());
		cv.put("phones", getStrPhones(contact));
		String where = "contactid = ?";
		String[] whereArg = new String[] { contact.getContactId() };
		return DataBaseConfig.getDbhelper().update(
				DataBaseHelper.TABLE_CONTACT, cv, where, whereArg);
		
	}
	
	/**
	 * Removes every contact but only the SMS rows whose issync is 1, which keeps unsynced
	 * messages.
	 */
	public void clearContact(){
		DataBaseConfig.getDbhelper().delete(DataBaseHelper.TABLE_CONTACT, null, null);
		DataBaseConfig.getDbhelper().delete(DataBaseHelper.TABLE_SMS, "issync = ?", new String[]{"1"});		

	}
	
	/**
	 * Empties all four tables.
	 */
	public void clear(){
		DataBaseConfig.getDbhelper().delete(DataBaseHelper.TABLE_CONTACT, null, null);
		DataBaseConfig.getDbhelper().delete(DataBaseHelper.TABLE_DEVICE, null, null);
		DataBaseConfig.getDbhelper().delete(DataBaseHelper.TABLE_SMS, null, null);		

		DataBaseConfig.getDbhelper().delete(DataBaseHelper.TABLE_USER, null, null);		

	}
	
	public void deleteContact(MyContact myContact){
		DataBaseConfig.getDbhelper().delete(DataBaseHelper.TABLE_CONTACT, "contactid = ?", new String[]{myContact.getContactId()});
		DataBaseConfig.getDbhelper().delete(DataBaseHelper.TABLE_SMS, "contactid = ?", new String[]{myContact.getContactId()});		
	}
	
	
	public ArrayList<MyContact> getContactList(String where, String[] Args){
		ArrayList<MyContact> contacts = new ArrayList<MyContact>();
		
		// The most recently modified contacts come first.
		String orderby = "modified_time desc";
		Cursor cursor = DataBaseConfig.getDbhelper().query(DataBaseHelper.TABLE_CONTACT, null, where, Args, null, null, orderby, null);
		// query returns null when it fails, and the method then returns an empty list.
		if (cursor != null) {
			if (cursor.getCount() == 0) {
				cursor.close();
			} else if (!cursor.moveToFirst()) {
				cursor.close();
			} else {
				do {
					MyContact contact = new MyContact();
					contact.setContactId(cursor.getString(cursor.getColumnIndex("contactid")));
					contact.setCreateTime(cursor.getString(cursor.getColumnIndex("creation_time")));
					contact.setModefiedTime(cursor.getString(cursor.getColumnIndex("modified_time")));
					contact.setDefaultPhone(cursor.getString(cursor.getColumnIndex("default_phone")));
					contact.setDisplayName(cursor.getString(cursor.getColumnIndex("contact_name")));
					
					ArrayList<String> list_headurls = new ArrayList<String>();
					// Rebuilds a one-element image list from the stored default URL, which may be
					// an empty string.
					list_headurls.add(cursor.getString(cursor.getColumnIndex("default_headurl")));
					contact.setImageUrls(list_headurls);
					
					String phones = cursor.getString(cursor.getColumnIndex("phones"));
					// The contact's own phone list is cleared and refilled in place.
					ArrayList<PhoneType> list_phone = contact.getPhoneNumber();
					list_phone.clear();
					try {
						JSONArray jarray = new JSONArray(phones);
						for (int i=0; i<jarray.length(); i++) {
							// Each element is read as a string and parsed again as an object; for
							// example, [{"type":2,"typeName":"mobile","phoneNamber":"123"}] gives
							// one PhoneType with type 2.
							JSONObject json = new JSONObject(jarray.getString(i));
							
							PhoneType ptype = new PhoneType();
							ptype.setType(json.getInt("type"));
							ptype.setTypeName(json.getString("typeName"));
							ptype.setPhoneNamber(json.getString("phoneNamber"));
							list_phone.add(ptype);
						}
						
					    contact.setPhoneNumber(list_phone);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					contacts.add(contact);
					
				} while (cursor.moveToNext());
				cursor.close();
			}
		}
		
		return contacts;
	}
	
	
	
	
	/**
	 * Serializes the phone list into the JSON text that getContactList parses, so the keys must
	 * match exactly, including the spelling phoneNamber.
	 */
	private String getStrPhones(MyContact contact){
		ArrayList<PhoneType> list_phone = contact.getPhoneNumber();
		
		JSONArray jarray = new JSONArray();
		for(int i=0; i<list_phone.size(); i++){
			PhoneType ptype = list_phone.get(i);
			JSONObject json = new JSONObject();
			try {
				json.put("type", ptype.getType());
				json.put("typeName", ptype.getTypeName());
				json.put("phoneNamber", ptype.getPhoneNamber());
				jarray.put(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return jarray.toString();
	}
	
	
	
	public long insertDeviceItem(SmartGlass sglass){
		long result=0;
		// This is the same duplicate guard as for contacts: an existing serial number means no
		// insert and a return of 0.
		int   size=getDevices("SerialNo = ?", new String[]{sglass.getSerialNo()}).size();				
		if(size==0)
		{
		ContentValues cv = new ContentValues();
		cv.put("SerialNo",sglass.getSerialNo());
		cv.put("Model",sglass.getModel());
		cv.put("BindingState",sglass.getBindingState());				
		try {
			result = DataBaseConfig.getDbhelper().insertItem(DataBaseHelper.TABLE_DEVICE, cv);
		} catch (Exception e) {
            Log.i("move", e.getMessage());
            result = 1;

		}
		}
		return result;
	  }
	
	
	public long updateDevice(SmartGlass sglass){
		ContentValues cv = new ContentValues();
		// SerialNo is written too, but rows are matched on that same value, so the key itself does
		// not change.
		cv.put("SerialNo",sglass.getSerialNo());
		cv.put("Model",sglass.getModel());
		cv.put("BindingState",sglass.getBindingState());
		String where = "SerialNo = ?";
		String[] whereArg = new String[] { sglass.getSerialNo() };
		return DataBaseConfig.getDbhelper().update(
				DataBaseHelper.TABLE_DEVICE, cv, where, whereArg);
	}

	public void deleteDevice(SmartGlass sglass){
		DataBaseConfig.getDbhelper().delete(DataBaseHelper.TABLE_DEVICE, "SerialNo = ?", new String[]{sglass.getSerialNo()});		
	}
	
	public ArrayList<SmartGlass> getDevices(String where, String[] Args){
		ArrayList<SmartGlass> list_glass = new ArrayList<SmartGlass>();
		
		
		Cursor cursor = DataBaseConfig.getDbhelper().query(DataBaseHelper.TABLE_DEVICE, null, where, Args, null, null, null, null);
		// query returns null when it fails
		if (cursor == null) {
			return list_glass;
		}
		// Both an empty cursor and one that cannot move to its first row are closed and give an
		// empty list.
		if (cursor.getCount() == 0) {
			cursor.close();
		} else if (!cursor.moveToFirst()) {
			cursor.close();
		} else {
			do {				
				SmartGlass sglass = new SmartGlass();
				sglass.setSerialNo(cursor.getString(cursor.getColumnIndex("SerialNo")));
				sglass.setModel(cursor.getString(cursor.getColumnIndex("Model")));
				sglass.setBindingState(cursor.getString(cursor.getColumnIndex("BindingState")));
				list_glass.add(sglass);
				
			} while (cursor.moveToNext());
			cursor.close();
		}	
		
		return list_glass;
	}
	

	
}
