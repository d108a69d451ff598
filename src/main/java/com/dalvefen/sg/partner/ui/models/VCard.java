/*
 * Holds one phone contact and carries it between Android components as a Parcelable. writeToParcel
 * flattens the five fields in a fixed order, and the private Parcel constructor, reached through
 * CREATOR, reads them back in that same order. The phone and e-mail lists start empty and are
 * handed out live, so callers fill them in place.
 */
package com.dalvefen.sg.partner.ui.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * One contact of the phone: name, organisation, phone numbers, e-mail addresses and the address of
 * its photo (null without one).
 */
public class VCard implements Parcelable {

	private String name;
	private String organization;
	private String photoUri;
	/**
	 * Created here and never replaced, since there is no setter; the getters return these same
	 * lists for callers to add to.
	 */
	private ArrayList<String> phoneNumbers = new ArrayList<String>();
	private ArrayList<String> emails = new ArrayList<String>();

	public VCard() {
	}

	/**
	 * Must read in writeToParcel's order; readStringList fills the lists created at declaration.
	 */
	private VCard(Parcel in) {
		name = in.readString();
		organization = in.readString();
		photoUri = in.readString();
		in.readStringList(phoneNumbers);
		in.readStringList(emails);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOrganization() {
		return organization;
	}

	public void setOrganization(String organization) {
		this.organization = organization;
	}

	public String getPhotoUri() {
		return photoUri;
	}

	public void setPhotoUri(String photoUri) {
		this.photoUri = photoUri;
	}

	public ArrayList<String> getPhoneNumbers() {
		return phoneNumbers;
	}

	public ArrayList<String> getEmails() {
		return emails;
	}

	/**
	 * The name, which the contact list's search filter matches.
	 */
	@Override
	public String toString() {
		return name == null ? "" : name;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(organization);
		dest.writeString(photoUri);
		dest.writeStringList(phoneNumbers);
		dest.writeStringList(emails);
	}

	public static final Parcelable.Creator<VCard> CREATOR = new Parcelable.Creator<VCard>() {
		@Override
		public VCard createFromParcel(Parcel in) {
			return new VCard(in);
		}

		@Override
		public VCard[] newArray(int size) {
			return new VCard[size];
		}
	};
}
