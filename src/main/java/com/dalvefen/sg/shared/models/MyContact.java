/*
 * Serializable contact entity whose fields are set one by one through accessors or filled from a
 * JSON object by initContact. initContact reads the display name and id and turns each raw
 * imageUrls entry into an attachment path under the contact's id. It also splits the phoneNumber
 * array into a default phone and a list of PhoneType entries. All strings start empty and all
 * lists start empty, except id, which stays null until setId.
 */
package com.dalvefen.sg.shared.models;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义的通讯录实体
 */
public class MyContact implements Serializable {

	private static final long serialVersionUID = 1L;
	private String contactId = "";
	private ArrayList<String> acceptCommands;
	private String commandsType = "";
	private String displayName = "";
	/**
	 * Separate from contactId: initContact stores the JSON "id" in contactId and never touches
	 * this field.
	 */
	private String id;
	private ArrayList<String> imageUrls;
	private String createTime = "";
	private String modefiedTime = "";
	private ArrayList<String> imgs_ctaurl;
	private String kind = "";
	private String defaultPhone = "";
	private ArrayList<PhoneType> phoneNumber;
	private String Contactjosn = "";
	private int priority = 0;
	private ArrayList<String> sharingFeatures;
	private String source = "";
	private String speakableName = "";
	private String type = "";
	private boolean isSIMContact = false;

	/**
	 * Transient, so it is not serialized and is null after deserialization.
	 */
	private transient Bitmap ctaBitmap;

	public MyContact() {
		super();
		acceptCommands = new ArrayList<String>();
		sharingFeatures = new ArrayList<String>();
		imageUrls = new ArrayList<String>();
		imgs_ctaurl = new ArrayList<String>();
		phoneNumber = new ArrayList<PhoneType>();
		defaultPhone = "";
		displayName = "";
	}

	public boolean isSIMContact() {
		return isSIMContact;
	}

	public void setIsSIMContact(boolean isSIMContact) {
		this.isSIMContact = isSIMContact;
	}

	public ArrayList<String> getAcceptCommands() {
		return acceptCommands;
	}

	public void setAcceptCommands(ArrayList<String> acceptCommands) {
		this.acceptCommands = acceptCommands;
	}

	public String getCommandsType() {
		return commandsType;
	}

	public void setCommandsType(String commandsType) {
		this.commandsType = commandsType;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public ArrayList<String> getImageUrls() {
		return imageUrls;
	}

	public void setImageUrls(ArrayList<String> imageUrls) {
		this.imageUrls = imageUrls;
	}

	public String getKind() {
		return kind;
	}

	public void setKind(String kind) {
		this.kind = kind;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public ArrayList<String> getSharingFeatures() {
		return sharingFeatures;
	}

	public void setSharingFeatures(ArrayList<String> sharingFeatures) {
		this.sharingFeatures = sharingFeatures;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getSpeakableName() {
		return speakableName;
	}

	public void setSpeakableName(String speakableName) {
		this.speakableName = speakableName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getContactId() {
		return contactId;
	}

	public void setContactId(String contactId) {
		this.contactId = contactId;
	}

	public String getDefaultPhone() {
		return defaultPhone;
	}

	public void setDefaultPhone(String defaultPhone) {
		this.defaultPhone = defaultPhone;
	}

	public String getContactjosn() {
		return Contactjosn;
	}

	public void setContactjosn(String contactjosn) {
		this.Contactjosn = contactjosn;
	}

	public Bitmap getCtaBitmap() {
		return ctaBitmap;
	}

	public void setCtaBitmap(Bitmap ctaBitmap) {
		this.ctaBitmap = ctaBitmap;
	}

	public void setPhoneNumber(ArrayList<PhoneType> phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public ArrayList<PhoneType> getPhoneNumber() {
		return phoneNumber;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getModefiedTime() {
		return modefiedTime;
	}

	public void setModefiedTime(String modefiedTime) {
		this.modefiedTime = modefiedTime;
	}

	public ArrayList<String> getImgs_ctaurl() {
		return imgs_ctaurl;
	}

	public void setImgs_ctaurl(ArrayList<String> imgs_ctaurl) {
		this.imgs_ctaurl = imgs_ctaurl;
	}

	public void initContact(JSONObject json) throws JSONException {
		try {
			String _attachment, _itemUrl;
			this.setDisplayName(json.getString("displayName"));
			// contactId must be set before the loop below, because every attachment path is built
			// from getContactId().
			this.setContactId(json.getString("id"));

			ArrayList<String> imgs_urls = new ArrayList<String>();

			JSONArray jurls = json.getJSONArray("imageUrls");

			for (int j = 0; j < jurls.length(); j++) {
				// Example: the entry att:12.jpg"u003e becomes att:12.jpg"/>, the "/> is removed,
				// and splitting on colons gives 12.jpg, so the path is
				// /<contactId>/attachment/12.jpg. Only the text between the first and second colon
				// is kept. An entry without a colon throws ArrayIndexOutOfBoundsException, which
				// is not a JSONException and passes straight out.
				_attachment = jurls.getString(j)
						.replace("u003c", "<").replace("u003e", "/>")
						.replace("\"/>", "").replace("\">", "").split(":")[1];
				_itemUrl = "/" + this.getContactId() + "/attachment/"
						+ _attachment;
				imgs_urls.add(_itemUrl);
			}
			this.setImageUrls(imgs_urls);
			// With no image entries, any bitmap set earlier is cleared; otherwise it is left as it
			// was.
			if (imgs_urls.size() == 0) {
				this.setCtaBitmap(null);
			}
			JSONArray jphones = json.getJSONArray("phoneNumber"); // 联系人的电话数组

			ArrayList<PhoneType> list_phones = new ArrayList<PhoneType>();
			for (int k = 0; k < jphones.length(); k++) {
				JSONObject jo = jphones.getJSONObject(k);
				// The first element only supplies defaultPhone, under key "defaultphone", and is
				// not added to the list. An array of n objects therefore yields n-1 PhoneType
				// entries, and an empty array leaves defaultPhone as it was.
				if (k == 0) {
					this.setDefaultPhone(jo.getString("defaultphone"));
					continue;
				}

				// The JSON values overwrite the PhoneType constructor's default type and name. A
				// missing key throws JSONException out of initContact.
				PhoneType ptype = new PhoneType();
				ptype.setPhoneNamber(jo.getString("phoneNamber"));
				ptype.setTypeName(jo.getString("typeName"));
				ptype.setType(jo.getInt("type"));
				list_phones.add(ptype);
			}
			// This replaces any earlier phone list. If an exception came before this point, the
			// old list stays, but displayName, contactId and imageUrls may already be updated.
			this.setPhoneNumber(list_phones);
		} catch (JSONException e) {
			throw e;
		}
	}

}
