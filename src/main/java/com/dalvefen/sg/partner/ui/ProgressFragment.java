package com.dalvefen.sg.partner.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvefen.sg.partner.R;

/**
 * A busy indicator over a message. The message comes from the "message" argument, or later from
 * setMessage.
 */
public class ProgressFragment extends Fragment {

	private String message;
	private boolean busy = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (message == null && getArguments() != null) {
			message = getArguments().getString("message");
		}
		View view = inflater.inflate(R.layout.fragment_progress, container, false);
		showMessage(view);
		return view;
	}

	/**
	 * Shows the message, with the busy indicator when busy is true.
	 */
	public void setMessage(String message, boolean busy) {
		this.message = message;
		this.busy = busy;
		if (getView() != null) {
			showMessage(getView());
		}
	}

	private void showMessage(View view) {
		((TextView) view.findViewById(R.id.lblProgress)).setText(message);
		view.findViewById(R.id.pnlProgress).setVisibility(busy ? View.VISIBLE : View.GONE);
	}
}
