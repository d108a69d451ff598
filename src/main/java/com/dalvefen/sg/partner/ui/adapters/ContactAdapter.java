package com.dalvefen.sg.partner.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.ui.models.VCard;

import java.util.List;

/**
 * The phone's contacts as cards: photo, name, organisation and first phone number or e-mail
 * address. Its filter keeps the cards whose name, or a word of it, starts with the search text.
 */
public class ContactAdapter extends ArrayAdapter<VCard> {

	private final LayoutInflater inflater;
	private final ImageLoader imageLoader;

	public ContactAdapter(Context context, List<VCard> cards, ImageLoader imageLoader) {
		super(context, R.layout.contacts_list_item, cards);
		this.inflater = LayoutInflater.from(context);
		this.imageLoader = imageLoader;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : inflater.inflate(R.layout.contacts_list_item, parent, false);
		VCard card = getItem(position);
		((TextView) view.findViewById(R.id.lblContactName)).setText(card.toString());
		((TextView) view.findViewById(R.id.lblContactOrg)).setText(card.getOrganization());
		String details = !card.getPhoneNumbers().isEmpty() ? card.getPhoneNumbers().get(0)
				: !card.getEmails().isEmpty() ? card.getEmails().get(0) : null;
		((TextView) view.findViewById(R.id.lblContactDetails)).setText(details);
		imageLoader.displayImage(card.getPhotoUri(), (ImageView) view.findViewById(R.id.imgcontactIcon));
		return view;
	}
}
