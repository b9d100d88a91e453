/*
 * Shows a server-defined compliance form and submits the user's answers. onCreate reads the key,
 * wires the buttons and calls loadCompliance, whose ComplianceRequestTask posts the get path.
 * handleResult then fills the texts, an icon, the title, the button labels and up to eight
 * switches, and stores the id, the two URLs and the item array. The primary button either opens
 * primaryUrl or, when an id exists, collects one Yes/No per switch and posts them with a second
 * task to the set path, after which handleResult closes the screen. requestTask holds the running
 * task so that onDestroy can cancel it.
 */
package com.jalnedex.kangado.a;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.friends.ApiResponse;

import com.jalnedex.kangado.a.util.AppState;
import com.jalnedex.kangado.a.util.KangoUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComplianceActivity extends AppCompatActivity {
	/**
	 * Taken from the "comp_key" extra and used in the path of the load request.
	 */
	private String complianceKey;
	/**
	 * The id from param1 of the load reply; the primary button saves answers only when it is set.
	 */
	private String complianceId;
	/**
	 * Taken from param11. When it is set, the primary button opens it instead of saving.
	 */
	private String primaryUrl;
	/**
	 * Taken from param13 and opened by the secondary button.
	 */
	private String secondaryUrl;
	private View rootView;
	/**
	 * Items from collection1. Index i pairs with the switch from getSwitchId(i), both when filling
	 * and when saving.
	 */
	private JSONArray complianceItems;

	/**
	 * The task in flight, which onDestroy cancels.
	 */
	private ComplianceRequestTask requestTask = null;
	
	/**
	 * Maps a compliance item index to its switch view id, or 0 if there is none.
	 */
	private int getSwitchId(int i) {
		// Returns 0 for any index outside 0 to 7, so with 10 items the 9th and 10th are neither
		// shown nor answered.
		int id = 0;
		switch(i) {
		case 0:
			id = R.id.switchOpt0;
			break;
		case 1:
			id = R.id.switchOpt1;
			break;
		case 2:
			id = R.id.switchOpt2;
			break;
		case 3:
			id = R.id.switchOpt3;
			break;
		case 4:
			id = R.id.switchOpt4;
			break;
		case 5:
			id = R.id.switchOpt5;
			break;
		case 6:
			id = R.id.switchOpt6;
			break;
		case 7:
			id = R.id.switchOpt7;
			break;
		}
		return id;
	}
	
	/** Requests the compliance configuration for the current key.
	 */
	private void loadCompliance() {
		StringBuffer sb = new StringBuffer();
		// For example, key "abc" gives "appconfig/compliance/get/abc"; with no second param, the
		// request goes out without a body.
		sb.append("appconfig/compliance/get/").append(complianceKey);
        requestTask = new ComplianceRequestTask("Loading...");
        requestTask.execute(new Object[] { sb.toString() });
	}
    
    /** Background Task calls RESTApi for compliance data
     */
    public class ComplianceRequestTask extends AsyncTask<Object, Object, ApiResponse> {
    	/**
    	 * Popup shown while the request runs, dismissed in handleResult, onCancelled or onDestroy.
    	 */
    	PopupWindow progressDialog;
    	String message;
    	ApiResponse result;
    	
        public ComplianceRequestTask(String message) {
    		this.message = message;
		}
	
    	@Override
    	protected void onPreExecute() {
    		// A null message runs the request without a popup.
    		if (message != null) {
    			progressDialog = KangoUtils.showPopup(ComplianceActivity.this, rootView, message);
    		}
    	}

		@Override
		protected ApiResponse doInBackground(Object... params) {
			try {
				String urlString = (String)params[0];
				JSONObject newVals = null;
				// params[0] is the request path and the optional params[1] is the JSON body; the
				// set request passes both.
				if (params.length > 1 && params[1] != null) {
					newVals = (JSONObject)params[1];
				}
				return KangoUtils.postJsonObject(ComplianceActivity.this, urlString, newVals);
			} catch (Exception e) {
				// Thrown errors become code -99, so handleResult still runs and shows the message.
				result = new ApiResponse(-99, e.getLocalizedMessage(), "Error", null);
				return result;
			}
		}
		
        @Override
        protected void onPostExecute(ApiResponse result) {
        	handleResult(result);
        }

        protected void handleResult(ApiResponse result) {
        	// Cleared before anything else, so both the success and error paths drop the task and
        	// its popup.
        	requestTask = null;
    		progressDialog = KangoUtils.dismissPopup(progressDialog);

        	if (result.code == 0) {
    			try { 
    				// The reply type picks the branch; types other than get and set are ignored.
    				if (result.type.compareTo("appconfig/compliance/get") == 0) {
    	    			// Fill with new data
    	    			JSONObject jobj = null;
    	    			String strval = null;

    	    			// Reset before reading, so a reply without param1 clears any previous id
    	    			// and disables saving.
    	    			complianceId = null;
    	    			if (result.data.has("param1")) {
    	    				complianceId = result.data.getString("param1");
    	    			} 

    	    			if (result.data.has("param2")) { 
    		        		TextView textv = findViewById(R.id.compTxt1);
    		        		textv.setVisibility(View.VISIBLE);
    		        		textv.setText(result.data.getString("param2"));
    	    			}

    	    			if (result.data.has("param3")) { 
    		        		TextView textv = findViewById(R.id.compTxt2);
    		        		textv.setVisibility(View.VISIBLE);
    		        		textv.setText(result.data.getString("param3"));
    	    			}

    	    			int iconHeight = 0;
    	    			if (result.data.has("param4")) { 
    	    				strval = result.data.getString("param4");
    	    				// A non-numeric height throws and ends the fill early with the error
    	    				// alert; fields set before this point keep their values.
    	    				iconHeight = Integer.parseInt(strval);
    	    			}

    	    			// The icon is shown only with a positive height and an image URL in
    	    			// param5.
    	    			if (iconHeight > 0 && result.data.has("param5")) { 
    		        		ImageView iconViewer = findViewById(R.id.compIcon);
    		        		iconViewer.getLayoutParams().height = iconHeight;
    		        		iconViewer.setVisibility(View.VISIBLE);
    		        		
    		        		KangoUtils.loadImage(iconViewer, result.data.getString("param5"), AppState.getGroupIcon());
    	    			}
    	    		
    	    			if (result.data.has("param6")) { 
    		        		ComplianceActivity.this.setTitle(result.data.getString("param6"));
    	    			}

    	    			if (result.data.has("param7")) { 
    		        		TextView textv = findViewById(R.id.compTxtFooter);
    		        		textv.setVisibility(View.VISIBLE);
    		        		textv.setText(result.data.getString("param7"));
    	    			}

    	    			if (result.data.has("param10")) { 
    		        		((Button)findViewById(R.id.buttonPrimary)).setText(result.data.getString("param10"));
    	    			}

    	    			// Reset so that a reply without param11 makes the primary button save
    	    			// answers.
    	    			primaryUrl = null;
    	    			if (result.data.has("param11")) { 
    	    				primaryUrl = result.data.getString("param11");
    	    			}

    	    			if (result.data.has("param12")) { 
    			    		Button secondary = findViewById(R.id.buttonSecondary);
    			    		secondary.setVisibility(View.VISIBLE);
    		        		secondary.setText(result.data.getString("param12"));
    	    			}

    	    			secondaryUrl = null;
    	    			if (result.data.has("param13")) { 
    	    				secondaryUrl = result.data.getString("param13");
    	    			}

    	    			
    	    			complianceItems = null;
    	    			if (result.data.has("collection1")) { 
    	    				complianceItems = result.data.getJSONArray("collection1");
    	    	    		int count = complianceItems.length();
    	    	    		
    	    				// For example, 3 items fill switches 0 to 2, and the other switches
    	    				// keep their layout visibility.
    	    				for(int i = 0; i < count; i += 1) {
    	    					int switchId = getSwitchId(i);
    	    					if (switchId > 0) {
    	    						Switch switchBtn = findViewById(switchId);
    	    						jobj = (JSONObject)complianceItems.get(i);
    	    						// The cast above throws for a non-object element, which ends
    	    						// the fill with the error alert.
    	    						if (jobj != null && jobj.has("listDesc")) {
    	    							switchBtn.setVisibility(View.VISIBLE);
    	    							switchBtn.setText(jobj.getString("listDesc"));
    	    							// Only a value starting with 'Y' checks a switch; nothing
    	    							// here unchecks one. An empty listValue leaves it as is.
    	    							if (jobj.has("listValue") && jobj.getString("listValue").startsWith("Y")) {
    	    								switchBtn.setChecked(true);
    	    							}
    	    						}
    	    					}
    	    	    		}
    	    			}

    				} else if (result.type.compareTo("appconfig/compliance/set") == 0) {
    					// A successful save closes the screen.
    					ComplianceActivity.this.finish();
    				}
    			} catch(Exception ex2) { 
    				// handle errors
    				String error = ex2.getLocalizedMessage();
    				// A null message, or one shorter than 2 characters, is replaced by the generic
    				// text.
    				if (error == null || error.length() < 2) {
    					error = "Error updating Compliance data";
    				}
    				KangoUtils.showAlertDialog(ComplianceActivity.this, 0, "Kango", error);
    			}

    		} else {
    			// handle errors
    			String error = result.message;
				if (error == null || error.length() < 2) {
					error = "Error updating Compliance data";
				}
				KangoUtils.showAlertDialog(ComplianceActivity.this, 0, "Kango", error);
        	}
        }
        
        @Override
        protected void onCancelled() {
        	requestTask = null;
    		progressDialog = KangoUtils.dismissPopup(progressDialog);
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.compliance_custom);

        Toolbar toolbar = findViewById(R.id.toolbar);
        KangoUtils.setupToolbar(this, toolbar, true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    	complianceKey = getIntent().getStringExtra("comp_key");
        // The root view is used as the popup anchor in onPreExecute.
        rootView = ((TextView) findViewById(R.id.compTxt1)).getRootView();

        Button primary = findViewById(R.id.buttonPrimary);
        primary.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	// primaryUrl takes precedence, so when it is set the answers are never sent.
            	if (primaryUrl != null) {
                	Intent browserIntent = new Intent(Intent.ACTION_VIEW);
					browserIntent.setData(Uri.parse(primaryUrl));
					startActivity(browserIntent);
            	} else if (complianceId != null) {
            		// Save data
            		String ansText = "";
            		Switch switchBtn;
            		
            		if (complianceItems != null) {
    		    		for(int i = 0; i < complianceItems.length(); i += 1) {
    		    			int switchId = getSwitchId(i);
    		    			if (switchId > 0) {
    		    				switchBtn = findViewById(switchId);
    			    			// An item that throws shows the alert, and the loop moves on to
    			    			// the next item, leaving that item out of ansText.
    			    			try {
    								JSONObject jobj = (JSONObject)complianceItems.get(i);
    								if (jobj != null) {
    					    			String queryText = null;
    					    			if (jobj.has("listDesc")) {
    					    				queryText = jobj.getString("listDesc");
    					    			}
    					    			
    					    			String queryCode = null;
    					    			if (jobj.has("listCode")) {
    					    				queryCode = jobj.getString("listCode");
    					    			} else {
    					    				// Items without a listCode are named by their index.
    					    				queryCode = "q#" + i;
    					    			}
    					    			
    					    			// Defaults to 'X' when listType is absent; an empty
    					    			// listType throws in charAt.
    					    			char queryType = 'X';
    					    			if (jobj.has("listType")) {
    					    				queryType = jobj.getString("listType").charAt(0);
    					    			}
    					    			// Type 'C' items must be checked, so an unchecked one
    					    			// shows a prompt and nothing is sent.
    					    			if (queryType == 'C' && !switchBtn.isChecked()) {
    		    		    				KangoUtils.showAlert(ComplianceActivity.this, "Please select, " + queryText + "?");
    		    		    				return;
    		    		    			}
    		    				
    		    		    			ansText = ansText + queryCode + ":";
    		    		    			if (switchBtn.isChecked()) {
    		    		    				ansText = ansText + "Yes;  ";
    		    		    			} else {
    		    		    				ansText = ansText + "No;  ";
    		    		    			}
    								}
    							} catch (Exception ex2) {
    				    			// handle errors
    					  			KangoUtils.showAlertDialog(ComplianceActivity.this, 0, "Kango", "Error updating Compliance data");
    							}
	    		    		}
	    		    	}
	    	    	}

	        		// Send the request
            		try {
            			StringBuffer sb = new StringBuffer();
            			sb.append("appconfig/compliance/set/").append(complianceId);

	            		JSONObject  reqInfo = new JSONObject();
	        			// All answers go in one string under param1; on success, handleResult sees
	        			// the set type and finishes.
	        			reqInfo.put("param1", ansText);

		    	        requestTask = new ComplianceRequestTask("Updating...");
		    	        requestTask.execute(new Object[] { sb.toString(), reqInfo });
            		} catch (Exception ex) {
            			
            		}
            	}
            }

        });

        Button secondary = findViewById(R.id.buttonSecondary);
        secondary.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only param12 in the load reply makes this button visible.
                if (secondaryUrl != null) {
                	Intent browserIntent = new Intent(Intent.ACTION_VIEW);
					browserIntent.setData(Uri.parse(secondaryUrl));
					startActivity(browserIntent);
                }
            }

        });

        loadCompliance();
    }

    @Override
    protected void onDestroy() {
        // A request in flight would show its popup and result on this closed screen.
        if (requestTask != null) {
            requestTask.cancel(true);
            // The return value of dismissPopup is stored back, as in handleResult and onCancelled.
            requestTask.progressDialog = KangoUtils.dismissPopup(requestTask.progressDialog);
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Shows the menu without adding any items.
        return true;
    }
}
