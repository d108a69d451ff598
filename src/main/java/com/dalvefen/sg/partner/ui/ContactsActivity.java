package com.dalvefen.sg.partner.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Gallery;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.dalvefen.sg.common.ApiResponse;
import com.dalvefen.sg.common.ApiResponseCallbackCompat;
import com.dalvefen.sg.common.ApiResponseCallbacks;
import com.dalvefen.sg.partner.R;
import com.dalvefen.sg.partner.sdk.SGPartnerSDK;
import com.dalvefen.sg.partner.sdk.requests.MessageResponse;
import com.dalvefen.sg.partner.sdk.requests.PartnerFileTransferResponse;
import com.dalvefen.sg.partner.ui.adapters.ContactAdapter;
import com.dalvefen.sg.partner.ui.models.VCard;
import com.dalvefen.sg.partner.utils.ContactsToVCard;
import com.dalvefen.sg.shared.controls.Roboto.RobotoTextView;
import com.dalvefen.sg.shared.utilities.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ContactsActivity extends BaseFragmentActivity implements BaseFragmentActivity.ServiceConnectionListener{
	
    public static final String PHONE_NUMBER = "phone_number";
    public static final String EMAIL = "email";
    public static final String CONTACT_SYNC_COMPLETE = "contact_sync_complete";
    
    private ContactAdapter contactAdapter;
    
    private RobotoTextView lblNoContacts;
    private Gallery gallery;
    private String appId;
    private String searchText;
    private ContactsToVCard ctVCard;
    private boolean isLaunching;

    private ImageLoader imageLoader;
    
    private FetchNewContactList contactsFetcher;
    
    private boolean isMovedFromSG;
    
    private Button btnSync;
    
    private final BroadcastReceiver chooseContactReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	if (gallery != null) {
        		String position = intent.getStringExtra("app");
        		int index;
        		try {
        			index = Integer.parseInt(position);
        		} catch (NumberFormatException e) {
        			return;
        		}
        		if (index < 0 || index >= gallery.getCount()) {
        			return;
        		}
        		isMovedFromSG = index != gallery.getSelectedItemPosition();
        		gallery.setSelection(index);
        	}
        }
    };
    
    private final BroadcastReceiver getContactReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	sendNewContactsFile();
        }
    };
    
    @SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    	        
        super.onCreate(savedInstanceState);
        
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
		if (getIntent() != null) {
			appId = getIntent().getStringExtra("app_id");
		}
		
		setContentView(R.layout.activity_contact);
		registerReceiver(chooseContactReceiver, new IntentFilter("com.dalvefen.message.move_contact_gallery"));
		registerReceiver(getContactReceiver, new IntentFilter("com.dalvefen.message.fetch_contacts"));
		
		lblNoContacts = (RobotoTextView) findViewById(R.id.lblNoContacts);
		btnSync = (Button) findViewById(R.id.btnSync);
		
        setServiceConnectionListener(this);
		
		btnSync.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				btnSync.setEnabled(false);
				setProgressBarIndeterminate(true);
				setProgressBarIndeterminateVisibility(true);
				
				btnSync.setText(getResources().getString(R.string.synching_));
				
				sendNewContactsFile();
			}
		});

        initImageLoader();

		contactAdapter = new ContactAdapter(this, new ArrayList<VCard>(), imageLoader);
		GalleryHandler gh = new GalleryHandler();
		
		gallery = (Gallery) findViewById(R.id.gallery);
        gallery.setAdapter(contactAdapter);
        gallery.setCallbackDuringFling(false);
        gallery.setOnItemSelectedListener(gh);
        gallery.setOnItemClickListener(gh);
        
        ctVCard = new ContactsToVCard(this);
        contactsFetcher = new FetchNewContactList();
        contactsFetcher.execute();
    }
    
    @Override
    protected void onResume() {
		super.onResume();
		//RESTART CONTACT FETCHER IF IT WAS CANCELLED ON STOP
		if (contactsFetcher.isCancelled()) {
			contactsFetcher = new FetchNewContactList();
			contactsFetcher.execute();
		}
		//SHOW/HIDE NO CONTACTS LABEL IF ADAPTER COUNT IS 0
		if (contactAdapter.isEmpty()) {
			lblNoContacts.setVisibility(View.VISIBLE);
			gallery.setVisibility(View.GONE);
		} else {
			lblNoContacts.setVisibility(View.GONE);
			gallery.setVisibility(View.VISIBLE);
		}
	}
    
    @Override
    protected void onStop() {
    	super.onStop();
    	//CANCEL CONTACT FETCHER IF ALREADY RUNNING
    	if (contactsFetcher.getStatus().equals(AsyncTask.Status.RUNNING))
    		contactsFetcher.cancel(false);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		} else {
			startActivity(new Intent(this, HelpActivity.class).putExtra("app_id", appId));
		}
		return true;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.contact_menu, menu);
		
		final SearchView m_SearchView = (SearchView) menu.findItem(R.id.search).getActionView();
		int id = m_SearchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        EditText textView = (EditText) m_SearchView.findViewById(id);
        textView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean enterKey = false;
                
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                	enterKey = true;

                if ((actionId == EditorInfo.IME_ACTION_SEARCH) || enterKey)
                {
                    InputMethodManager imm = (InputMethodManager) getSystemService( INPUT_METHOD_SERVICE );
                    imm.hideSoftInputFromWindow(m_SearchView.getWindowToken(), 0);
                }
                return false;
            }
        });
        m_SearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextSubmit(String s) {
				return false;
			}
			
			@Override
			public boolean onQueryTextChange(String newText) {
				searchText = newText;
				searchAndUpdateContact(newText);
				return true;
			}
		});
		return true;
    }
    
    @SuppressWarnings("rawtypes")
	private void sendSearchText() {
        if (mInstance != null && mInstance.isBound() ) {
        	mInstance.getInstance().sendCommand("com.dalvefen.sg.device.app.contacts.contacts_search_text", searchText, null);
        }
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	unregisterReceiver(chooseContactReceiver);
    	unregisterReceiver(getContactReceiver);
    	contactsFetcher = null;
    }
    
	/**
	 * Searches a contact in the list and displays result.
	 * @param searchText - Name of contact to search.
	 */
    private void searchAndUpdateContact(String searchText) {
    	if (contactAdapter != null) {
    		contactAdapter.getFilter().filter(searchText, new Filter.FilterListener() {
    			
				@Override
				public void onFilterComplete(int count) {
					if (contactAdapter.getCount() > 0) {
						lblNoContacts.setVisibility(View.GONE);
						gallery.setVisibility(View.VISIBLE);
					} else {
						lblNoContacts.setVisibility(View.VISIBLE);
						gallery.setVisibility(View.GONE);
					}
				}
			});
    		sendSearchText();
    	}
    }
    
    /**
     * Updates the contact list when user change the list.
     * @param newCards - Vcards Array of all the available cards.
     */
    private void updateContactList(List<VCard> newCards) {
		if (newCards != null) {			
			contactAdapter.clear();
			contactAdapter.addAll(newCards);
			contactAdapter.notifyDataSetChanged();
			if (contactAdapter.getCount() > 0) {
				gallery.setSelection(0);
			}
			
			//SEARCH CONTACT ACCORDING TO SAVED STRING
			if (!TextUtils.isEmpty(searchText)) {
				searchAndUpdateContact(searchText);
			}
			
			//SHOW/HIDE NO CONTACTS LABEL IF ADAPTER COUNT IS 0
			if (contactAdapter.getCount() > 0) {
				lblNoContacts.setVisibility(View.GONE);
				gallery.setVisibility(View.VISIBLE);
			} else {
				lblNoContacts.setVisibility(View.VISIBLE);
				gallery.setVisibility(View.GONE);
			}
		}
    }
    
    private class GalleryHandler implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {

		@SuppressWarnings("rawtypes")
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				final int position, long id) {
	        if (mInstance != null && mInstance.isBound() && !isMovedFromSG) {
	        	mInstance.getInstance().sendCommand("com.dalvefen.sg.device.app.contacts.contacts_commands", String.valueOf(position), new ApiResponseCallbacks<MessageResponse>() {
					
					@Override
					public void onStart() {
					}
					
					@Override
					public void onSuccess(MessageResponse response) {
					}
					
					@Override
					public void onFailure(int errorCode) {
						// -102: the app on the device could not be reached
						if (errorCode == ApiResponse.DEVICE_COMMAND_ERROR) {
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									Toast.makeText(ContactsActivity.this, getString(R.string.app_unavailable), Toast.LENGTH_SHORT).show();
									finish();
								}
							});
						}
					}
				});
	        }
	        isMovedFromSG = false;
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {
		}

		@SuppressWarnings("rawtypes")
		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int position,
				long id) {
			if (isLaunching){
				Toast.makeText(ContactsActivity.this, getString(R.string.please_wait), Toast.LENGTH_SHORT).show();
			} else if (mInstance != null && mInstance.isBound()) {
				isLaunching = true;
				mInstance.getInstance().sendCommand("com.dalvefen.sg.device.app.contacts.contacts_details", String.valueOf(position), new ApiResponseCallbacks<MessageResponse>() {
					
					@Override
					public void onStart() {
					}
					
					@Override
					public void onSuccess(MessageResponse response) {
						startActivity(new Intent(ContactsActivity.this, ConnectContactActivity.class).putExtra(PHONE_NUMBER, contactAdapter.getItem(position)));
						isLaunching = false;
					}
					
					@Override
					public void onFailure(int errorCode) {
						isLaunching = false;
					}
				});
			}
		}
    }
    
    @Override
    public void onConnected(SGPartnerSDK instance) {
    }
    
    private void initImageLoader() {
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new RoundedBitmapDisplayer(2))
                .build();

        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(defaultOptions)
                .memoryCache(new WeakMemoryCache());

        ImageLoaderConfiguration config = builder.build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
    }
    
    @SuppressWarnings("unchecked")
    private void sendNewContactsFile() {
    	ctVCard.sendContactsFile(new ContactsFileListener());
    }
    
    private class FetchNewContactList extends AsyncTask<Void, List<VCard>, List<VCard>> {
    	
		@Override
		protected void onPreExecute() {
			contactAdapter.clear();
		}
		
		@Override
		protected void onProgressUpdate(List<VCard>... progress) {
			// Publish live updates.
			List<VCard> newCards = progress[0];
			updateContactList(newCards);
		}
		
		@Override
		protected List<VCard> doInBackground(Void... params) {
			return ctVCard.fetchContacts();
		}
		
		@Override
		public void onPostExecute(List<VCard> cards) {
			if (!isCancelled()) {
				updateContactList(cards);
			}
		}
    }
    
    private class ContactsFileListener implements ContactsToVCard.ContactsToVCardFileCompletionHandler {

		@Override
		public void start() {
		}

		@SuppressWarnings("unchecked")
		@Override
		public void success(File file) {
			if (mInstance != null && mInstance.isBound()) {
				mInstance.getInstance().sendContactsVCF(file, new VCardTransferListener());
			} else {
				fail();
			}
		}

		@Override
		public void fail() {
			new VCardTransferListener().onFailure(-1);
		}
    }
    
    private class VCardTransferListener implements ApiResponseCallbackCompat<PartnerFileTransferResponse>
    {
    	// Logs the progress of the file transfer.
		@Override
		public void onBusy(PartnerFileTransferResponse response)
		{
			Logger.d("VCard", "Progress = " + response.getProgress());
		}

    	@Override
    	public void onStart()
    	{
    		Logger.d("VCard", "Transferring VCard.");
    		btnSync.setEnabled(false);
    	}

    	@Override
    	public void onSuccess(PartnerFileTransferResponse response)
    	{
    		Logger.d("VCard", "VCard successfully transferred.");
    		btnSync.setEnabled(true);
    		btnSync.setText(R.string.sync);
    		setProgressBarIndeterminate(false);
    		setProgressBarIndeterminateVisibility(false);
    	}

    	@Override
    	public void onFailure(int code)
    	{
    		Logger.d("VCard", "VCard transfer failed. Code = " + code);
    		Toast.makeText(ContactsActivity.this, "Error transferring contacts.", Toast.LENGTH_SHORT).show();
    		btnSync.setEnabled(true);
    		btnSync.setText(R.string.sync);
    		setProgressBarIndeterminate(false);
    		setProgressBarIndeterminateVisibility(false);
    	}
    }
}
