/*
 * Shows a slide-out panel of back, menu, home, help and touchpad buttons that send hardware key
 * events through an SGPartnerSDK binding. Created with useMenu true, it has no view and adds
 * options-menu items instead. The binding is made in onStart and released in onStop, so the send
 * methods act only while the fragment is started and bound. overrideClick stores per-button
 * replacements in mOverriddenClicks, applied at once if the view exists and again when the view is
 * built. open and close animators are built after layout because they need the measured width of
 * the button container.
 */
package com.dalvefen.sg.partner.ui;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.sdk.SGPartnerSDK;

import java.util.HashMap;
import java.util.Set;

public class InterfaceFragmentCompat extends Fragment {
	public static final String TAG = "InterfaceFragment";
	private static final String ARGS_USE_MENU_BOOL = "useMenu";

	private final HashMap<Buttons, OverrideButtons> mOverriddenClicks = new HashMap<>();

	private SGPartnerSDK.BindServiceConnection mInstance;

	private ObjectAnimator mSlideOpen;
	private ObjectAnimator mFader;
	
	/**
	 * Storing the flag in the arguments bundle lets it survive the fragment being recreated by the
	 * system.
	 */
	public static InterfaceFragmentCompat getInstance(boolean useMenu){
		Bundle args = new Bundle();
		args.putBoolean(ARGS_USE_MENU_BOOL, useMenu);

		InterfaceFragmentCompat frag = new InterfaceFragmentCompat();
		frag.setArguments(args);
		return frag;
	}
	
	public InterfaceFragmentCompat(){}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Missing arguments are treated as useMenu false, so the panel is shown.
		Bundle args;
		if(getArguments() != null){
			args = getArguments();
		}else{
			args = new Bundle();
		}

		if(!args.getBoolean(ARGS_USE_MENU_BOOL, false)) {
			View root = inflater.inflate(R.layout.fragment_interface, container, false);

			// Prevent underlying touches
			root.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					// When the menu is open, a touch on the root closes it and consumes the event.
					// When it is closed, returning false leaves the touch unconsumed.
					if (isMenuOpened) {
						close(false);
						return true;
					}

					return false;
				}
			});

			final View panel = root.findViewById(R.id.interface_panel);

			panel.findViewById(R.id.interface_drawer).setOnClickListener(mButtonListener);
			panel.findViewById(R.id.interface_btn_back).setOnClickListener(mButtonListener);
			panel.findViewById(R.id.interface_btn_menu).setOnClickListener(mButtonListener);
			panel.findViewById(R.id.interface_btn_home).setOnClickListener(mButtonListener);
			panel.findViewById(R.id.interface_btn_help).setOnClickListener(mButtonListener);
			panel.findViewById(R.id.interface_btn_touchpad).setOnClickListener(mButtonListener);

			final View rootView = root;

			// Posted so it runs after layout, since getWidth returns 0 before then. For a 300px
			// container, the panel animates translationX from 300 (hidden to the right) to 0,
			// while the root background fades from alpha 0 to 255, both over 250 ms.
			root.post(new Runnable() {
				@Override
				public void run() {
					final int menuWidth = panel.findViewById(R.id.interface_btn_container).getWidth();
					mSlideOpen = ObjectAnimator.ofFloat(panel, "translationX", menuWidth, 0);
					mSlideOpen.setDuration(250);
					mFader = ObjectAnimator.ofInt(rootView.getBackground(), "alpha", 0, 255);
					mFader.setDuration(250);
				}
			});

			// Applies overrides registered before the view existed, where -1 means keep the
			// layout's own text or image.
			final Set<Buttons> keys = mOverriddenClicks.keySet();
			for (final Buttons key : keys) {
				OverrideButtons ovb = mOverriddenClicks.get(key);
				if (ovb.imgResId != -1) {
					((ImageView) panel.findViewById(key.imgId)).setImageResource(ovb.imgResId);
				}
				if (ovb.textResId != -1) {
					((TextView) panel.findViewById(key.txtId)).setText(ovb.textResId);
				}
			}

			setHasOptionsMenu(false);
			return root;
		}else{
			setHasOptionsMenu(true);
			// In menu mode there is no view, so getView returns null and overrideClick skips view
			// updates.
			return null;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// A new binding is taken on every start and handed back in onStop.
		mInstance = SGPartnerSDK.bindTo(getActivity());
		
		View myView = getView();
		
		if(myView != null){
			// Resets to the closed state on each start without animation: transparent background,
			// panel shifted right by the container width, and isMenuOpened false.
			myView.post(new Runnable(){
				@Override
				public void run() {
					final View root = InterfaceFragmentCompat.this.getView()
							.findViewById(R.id.interface_root);
					final View panel = root.findViewById(R.id.interface_panel);
					final int menuWidth = panel.findViewById(R.id.interface_btn_container)
							.getWidth();
					root.getBackground().setAlpha(0);
					panel.setTranslationX(menuWidth);
					isMenuOpened = false;
				}
			});
		}

        // Makes the host rebuild its options menu, which calls onPrepareOptionsMenu below.
        getActivity().supportInvalidateOptionsMenu();

	}

    @Override
    public void onStop() {
        super.onStop();
		SGPartnerSDK.unBind(getActivity(), mInstance);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        // The null checks stop duplicate items from being added each time the menu is prepared.
        // The help item is added but disabled.
        if(menu.findItem(R.id.menu_action_help) == null){
            menu.add(R.id.interface_group_id,R.id.menu_action_help,0,R.string.interface_help).setIcon(R.drawable.button_help).setShowAsActionFlags(0).setEnabled(false);
        }
		if(menu.findItem(R.id.menu_action_touchpad) == null){
			menu.add(R.id.interface_group_id,R.id.menu_action_touchpad,0,R.string.interface_touchpad).setIcon(R.drawable.touchpad_icon).setShowAsActionFlags(0);
		}
    }

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int id = item.getItemId();
		// Also handles the back, menu and home ids, although this fragment adds only the help and
		// touchpad items.
		switch (id) {
		case R.id.menu_action_back:
			sendBack();
			break;
		case R.id.menu_action_menu:
			sendMenu();
			break;
		case R.id.menu_action_home:
			sendHome();
			break;
		case R.id.menu_action_help:
			sendHelp();
			break;
		case R.id.menu_action_touchpad:
			startActivity(new Intent(getActivity(), TouchPadActivity.class));
			break;
		}

		// Returns the superclass result even when this switch has handled the item.
		return (super.onOptionsItemSelected(item));
	}


	/**
	 * Passing -1 as a text or image resource means that part of the button is left unchanged.
	 */
	public void overrideClick(final Buttons btn, final View.OnClickListener clickListener)
	{
		overrideClick(btn, -1, clickListener);
	}
	
	public void overrideClick(final Buttons btn, final int textResId, final View.OnClickListener clickListener)
	{
		overrideClick(btn, textResId, -1, clickListener);
	}

	void overrideClick(final Buttons btn, final int textResId, final int imgResId, final View.OnClickListener clickListener)
	{
		// A null button or listener is silently ignored, and a later call for the same button
		// replaces the earlier override.
		if(btn != null && clickListener != null){
			OverrideButtons ob = new OverrideButtons();
			ob.btn = btn;
			ob.ocl = clickListener;
			ob.textResId = textResId;
			ob.imgResId = imgResId;

			mOverriddenClicks.put(btn, ob);
			
			final View myView = getView();
			
			// With no view yet, the stored override is applied later in onCreateView.
			if(myView != null){
				if(ob.textResId != -1){
					((TextView)myView.findViewById(btn.txtId)).setText(textResId);
				}if(ob.imgResId != -1){
					((ImageView)myView.findViewById(btn.imgId)).setImageResource(imgResId);
				}
			}
		
		}
	}
	
	/**
	 * Flipped as soon as an animation starts, not when it ends.
	 */
	private boolean isMenuOpened = false;
	public boolean isOpen(){return isMenuOpened;}
    /*package*/   void toggleMenu(){
		if(isMenuOpened){
			close(false);
		}else{
			open(false);
		}
	}

	/*package*/ void open(boolean immediate){
		mSlideOpen.start();
		mFader.start();
		
		if(immediate){
			mSlideOpen.end();
			mFader.end();
		}
		
		isMenuOpened = true;
	}

	/**
	 * reverse() plays the animators back toward the closed values, and end() then jumps straight
	 * there.
	 */
	public void close(boolean immediate){
		mSlideOpen.reverse();
		mFader.reverse();
		if(immediate) {
			mSlideOpen.end();
			mFader.end();
		}
		
		isMenuOpened = false;
	}

	/**
	 * Every panel button except the drawer first looks up an override and runs its listener in
	 * place of the default action.
	 */
	private final View.OnClickListener mButtonListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {

			switch(v.getId()){
				case R.id.interface_drawer:
					toggleMenu();
					break;
				case R.id.interface_btn_back:
					OverrideButtons overriddenClick = mOverriddenClicks.get(Buttons.BACK);
					if (overriddenClick == null) {
						sendBack();
					} else {
						overriddenClick.ocl.onClick(v);
					}
					break;
				case R.id.interface_btn_menu:
					overriddenClick = mOverriddenClicks.get(Buttons.MENU);
					if (overriddenClick == null) {
						sendMenu();
					} else {
						overriddenClick.ocl.onClick(v);
					}
					break;
				case R.id.interface_btn_home:
					overriddenClick = mOverriddenClicks.get(Buttons.HOME);
					if (overriddenClick == null) {
						sendHome();
					} else {
						overriddenClick.ocl.onClick(v);
					}
					break;
				case R.id.interface_btn_help:
					overriddenClick = mOverriddenClicks.get(Buttons.HELP);
					if (overriddenClick == null) {
						sendHelp();
					} else {
						overriddenClick.ocl.onClick(v);
					}
					break;
				case R.id.interface_btn_touchpad:
					overriddenClick = mOverriddenClicks.get(Buttons.TOUCHPAD);
					if (overriddenClick == null) {
						startActivity(new Intent(v.getContext(), TouchPadActivity.class));
					} else {
						overriddenClick.ocl.onClick(v);
					}
				}
		}
	};
	
	/**
	 * Links each button to its container id, image view id and text view id. The constructor takes
	 * the image id before the text id, matching the order of the constant arguments.
	 */
	public enum Buttons{
		BACK(R.id.interface_btn_back, R.id.interface_btn_back_img, R.id.interface_btn_back_txt),
		MENU(R.id.interface_btn_menu, R.id.interface_btn_menu_img, R.id.interface_btn_menu_txt),
		HOME(R.id.interface_btn_home, R.id.interface_btn_home_img, R.id.interface_btn_home_txt),
		HELP(R.id.interface_btn_help, R.id.interface_btn_help_img, R.id.interface_btn_help_txt),
		TOUCHPAD(R.id.interface_btn_touchpad, R.id.interface_btn_touchpad_img, R.id.interface_btn_touchpad_txt)
		;
	
		public final int id;
		public final int txtId;
		public final int imgId;
		
		Buttons(final int id, final int imgId, final int txtId){
			this.id = id;
			this.imgId = imgId;
			this.txtId = txtId;
		}
	}
	
	private class OverrideButtons{
		Buttons btn;
		View.OnClickListener ocl;
		int textResId;
		int imgResId;
	}



	/**
	 * After sending BACK, finishes the host activity unless it is MainActivity. Nothing happens if
	 * the binding is missing or not bound.
	 */
	private void sendBack() {
		if (mInstance != null && mInstance.isBound()) {
			mInstance.getInstance().sendHardwareKeyButtonEvent(KeyEvent.KEYCODE_BACK, null);
			if(!(getActivity() instanceof MainActivity)){
				getActivity().finish();
			}
		}
	}

	/**
	 * Follows the same rules as sendBack, but sends HOME.
	 */
	private void sendHome() {
		if (mInstance != null && mInstance.isBound()) {
			mInstance.getInstance().sendHardwareKeyButtonEvent(KeyEvent.KEYCODE_HOME, null);
			if(!(getActivity() instanceof MainActivity)){
				getActivity().finish();
			}
		}
	}

	/**
	 * Unlike back and home, this never finishes the host activity.
	 */
	private void sendMenu() {
		if (mInstance != null && mInstance.isBound()) {
			mInstance.getInstance().sendHardwareKeyButtonEvent(KeyEvent.KEYCODE_MENU, null);
		}
	}
	
	/**
	 * So the panel's help button does nothing unless a HELP override is registered.
	 */
	private void sendHelp() {
		//Nothing yet
	}

}
