/*
 * Shows a learn-more screen whose body text, action-button label and target, and up to four
 * collapsible sections come from the server. onCreate wires the toolbar, the action button and the
 * section toggles, and then calls loadContent. loadContent starts a LoadTask that posts to
 * "home/learnmore/<userId>". On the UI thread, LoadTask.handleResult fills the views and stores
 * the button target in actionUrl. The task and the click listeners share actionUrl and the
 * expanded flags. Until a response supplies param4, actionUrl stays null and the action button
 * does nothing.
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
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.friends.ApiResponse;

import com.jalnedex.kangado.a.util.KangoUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class LearnMoreActivity extends AppCompatActivity
{
	/**
	 * Holds the running load, if any. handleResult and onCancelled both reset it to null.
	 */
	private LearnMoreActivity.LoadTask loadTask = null;
	
	private LinearLayout contentLayout;
	private Button actionButton;
	/**
	 * Set from param4 in the response. "Chat" opens a chat, and any other value is parsed as a URI
	 * and opened with ACTION_VIEW.
	 */
	private String actionUrl;
	/**
	 * Each flag tracks whether the detail text of its section is showing. onCreate sets it to
	 * false, and the section's click listener flips it.
	 */
	private boolean section1Expanded;
	private boolean section2Expanded;
	private boolean section4Expanded;
	private boolean section5Expanded;

	private void loadContent()
	{
	    Object objects[] = new Object[1];
	    // The user id is appended to the path, but handleResult checks result.type against plain
	    // "home/learnmore", so the response type is expected without the id.
	    objects[0] = "home/learnmore/" + KangoUtils.getUserId();
	    loadTask = new LearnMoreActivity.LoadTask("Loading...");
	    loadTask.execute(objects);		
	}
	
	/**
	 * Raw AsyncTask. objects[0] is the endpoint path, and an optional objects[1] is the JSON body,
	 * which is null when absent.
	 */
	public class LoadTask extends AsyncTask 
	{	 
	    PopupWindow loadingPopup;

	    String loadingMessage;
	    ApiResponse result;
	 
	    public LoadTask(String message)
	    {
	        loadingMessage = message;
	    }
	    
	    protected ApiResponse doInBackground(Object... objects) 
	    { 
	        try
	        {
	            // loadContent passes a single element, so jsonData stays null for this screen.
	            String url = (String)objects[0];
	            JSONObject jsonData = null;

	            if((objects.length > 1) && (objects[1] != null))
	                jsonData = (JSONObject)objects[1];

	            return KangoUtils.postJsonObject(LearnMoreActivity.this, url, jsonData);
	        }
	        catch(Exception e)
	        {
	            // The code -99 is nonzero, so handleResult shows this exception message in an
	            // alert instead of filling the views.
	            result = new ApiResponse(-99, e.getLocalizedMessage(), "Error", null);
	        }

	        return result;
	    }

	    /**
	     * Runs on the UI thread through onPostExecute. It dismisses the loading popup and clears
	     * loadTask before checking the code, so both are reset on success and on error alike.
	     */
	    protected void handleResult(ApiResponse result)
	    {
	        loadTask = null;
	        loadingPopup = KangoUtils.dismissPopup(loadingPopup);

	        if (result.code == 0)
	        {
	            // A successful response of any other type is ignored and leaves the layout
	            // unchanged.
	            if (result.type.compareTo("home/learnmore") == 0)
	            {
	            	try
	            	{
	            		TextView detailText = contentLayout.findViewById(R.id.detail_text);
	            		// param1, param3 and param4 are applied only when present, so a missing
	            		// key leaves the layout's default text or a null actionUrl.
	            		if(result.data.has("param1"))
	            		{
	            			detailText.setText(result.data.getString("param1"));
	            		}
	            		if(result.data.has("param3"))
	            		{
	            			actionButton.setText(result.data.getString("param3"));
	            		}
	            		if(result.data.has("param4"))
	            		{
	            			actionUrl = result.data.getString("param4");
	            		}
	            		
	            		// If collection1 is absent, collection stays null and all four sections
	            		// stay as laid out, neither filled nor hidden.
	            		JSONArray collection = null;
	            		if(result.data.has("collection1"))
	            		{
	            			collection = result.data.getJSONArray("collection1");
	            		}
	            		
	            		if(collection != null)
	            		{
	            			// Collection indexes 0 to 3 map to sections 1, 2, 4 and 5 in that
	            			// order. A collection of length 2 fills sections 1 and 2 and hides
	            			// sections 4 and 5, and an empty collection hides all four.
	            			if(collection.length() > 0)
	            			{
		            			JSONObject listElement = (JSONObject)collection.get(0);
		                		TextView titleText = contentLayout.findViewById(R.id.section1_title_text);
		                		titleText.setText(listElement.getString("listType"));
		                		detailText = contentLayout.findViewById(R.id.section1_detail_text);
		                		detailText.setText(listElement.getString("listValue"));
	            			}
	            			else
	            			{
	            				RelativeLayout section1RelativeLayout = contentLayout.findViewById(R.id.section1_relativelayout);
	            				section1RelativeLayout.setVisibility(View.GONE);
	            			}
	            			
	            			if(collection.length() > 1)
	            			{
		            			JSONObject listElement = (JSONObject)collection.get(1);
		                		TextView titleText = contentLayout.findViewById(R.id.section2_title_text);
		                		titleText.setText(listElement.getString("listType"));
		                		detailText = contentLayout.findViewById(R.id.section2_detail_text);
		                		detailText.setText(listElement.getString("listValue"));
	            			}
	            			else
	            			{
	            				RelativeLayout section2RelativeLayout = contentLayout.findViewById(R.id.section2_relativelayout);
	            				section2RelativeLayout.setVisibility(View.GONE);
	            			}
	            			
	            			if(collection.length() > 2)
	            			{
		            			JSONObject listElement = (JSONObject)collection.get(2);		                		
		            			TextView titleText = contentLayout.findViewById(R.id.section4_title_text);		                		
		                		titleText.setText(listElement.getString("listType"));
		                		detailText = contentLayout.findViewById(R.id.section4_detail_text);		                		
		                		detailText.setText(listElement.getString("listValue"));
	            			}
	            			else
	            			{
	            				RelativeLayout section4RelativeLayout = contentLayout.findViewById(R.id.section4_relativelayout);
	            				section4RelativeLayout.setVisibility(View.GONE);
	            			}
	            			
	            			if(collection.length() > 3)
	            			{
		            			JSONObject listElement = (JSONObject)collection.get(3);		                		
		            			TextView titleText = contentLayout.findViewById(R.id.section5_title_text);		                		
		                		titleText.setText(listElement.getString("listType"));
		                		detailText = contentLayout.findViewById(R.id.section5_detail_text);		                		
		                		detailText.setText(listElement.getString("listValue"));
	            			}
	            			else
	            			{
	            				RelativeLayout section5RelativeLayout = contentLayout.findViewById(R.id.section5_relativelayout);
	            				section5RelativeLayout.setVisibility(View.GONE);
	            			}
	            		}
	            		
	            	}
	            	catch(Exception e)
	            	{
	            		// Any JSON error, such as an element without listType, stops filling at
	            		// that point. Views already set keep their new values, and the message is
	            		// shown in an alert.
	            		KangoUtils.showAlertDialog(LearnMoreActivity.this, 0, "Kango", e.getLocalizedMessage());
	            	}
	            }
	        }
	        else
	        {
	            KangoUtils.showAlertDialog(LearnMoreActivity.this, 0, "Kango", result.message);
	        }
	    }

	    @Override
	    protected void onPreExecute()
	    {
	        // contentLayout must already be set when the task starts, because the popup is
	        // anchored to its root view. onCreate therefore calls loadContent last.
	        if(loadingMessage != null)
	            loadingPopup = KangoUtils.showPopup(LearnMoreActivity.this, contentLayout.getRootView(), loadingMessage);
	    }

	    @Override
	    protected void onCancelled()
	    {
	        // Mirrors the cleanup in handleResult, so a cancelled load leaves no popup and allows
	        // a new load.
	        loadTask = null;
	        loadingPopup = KangoUtils.dismissPopup(loadingPopup);
	    }

	    protected void onPostExecute(Object result)
	    {
	        handleResult((ApiResponse)result);
	    }
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Any child activity that returns RESULT_OK also closes this screen.
		if(resultCode == RESULT_OK)
		{
			finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_learnmore);
		
		Toolbar toolbar = findViewById(R.id.my_toolbar);
		
		KangoUtils.setupToolbar(this, toolbar, true);
		
		toolbar.setNavigationOnClickListener(new View.OnClickListener() 
		{
            @Override
            public void onClick(View v) {
                finish();
            }
        });

		contentLayout = findViewById(R.id.content_layout);
		actionButton = contentLayout.findViewById(R.id.action_button);
		// Reads actionUrl when tapped rather than when wired, so the listener uses whatever value
		// the latest response stored.
		actionButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) 
			{
				if(actionUrl != null)
				{
					// compareTo is case-sensitive, so only the exact value "Chat" opens the chat.
					// Any other text goes to the URI branch.
					if(actionUrl.compareTo("Chat") == 0)
					{
						// open a private chat with user 1
						Intent intent = new Intent(LearnMoreActivity.this, ChatActivity.class);
						intent.putExtra("chat_with", Long.toString(1));
						intent.putExtra("chat_type", "P");
						startActivity(intent);
					}
					else
					{
						// Open the url
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// Uri.parse does not validate, so the value from the server is handed
						// as-is to whichever app handles ACTION_VIEW.
						intent.setData(Uri.parse(actionUrl));
						startActivity(intent);					
					}
				}
			}
		});
		
		// Add onClick listeners
		RelativeLayout relativeLayout = null;
		
		section1Expanded = false;
		// Because the flag starts false, the first tap shows the detail text and switches the
		// arrow to drop-up, and the next tap reverses both. The three listeners below repeat this
		// for sections 2, 4 and 5 with their own flags and view ids.
		View.OnClickListener section1OnClick = new View.OnClickListener() 
		{
		    @Override
		    public void onClick(View v) 
		    {
		    	TextView detailText = contentLayout.findViewById(R.id.section1_detail_text);
		    	ImageView arrowImageView = contentLayout.findViewById(R.id.section1_arrow_imageview);
		    	if(!section1Expanded)
		    	{
		    		detailText.setVisibility(View.VISIBLE);
		    		section1Expanded = true;
		    		arrowImageView.setImageResource(R.drawable.ic_arrow_drop_up_black_24dp);
		    	}
		    	else
		    	{
		    		detailText.setVisibility(View.GONE);
		    		section1Expanded = false;
		    		arrowImageView.setImageResource(R.drawable.ic_arrow_drop_down_black_24dp);
		    	}
		    }
		};		
		// The whole row is the click target, so a tap anywhere on the section header toggles it.
		relativeLayout = contentLayout.findViewById(R.id.section1_relativelayout);
		relativeLayout.setOnClickListener(section1OnClick);
		
		
		section2Expanded = false;
		View.OnClickListener section2OnClick = new View.OnClickListener() 
		{
		    @Override
		    public void onClick(View v) 
		    {
		    	TextView detailText = contentLayout.findViewById(R.id.section2_detail_text);
		    	ImageView arrowImageView = contentLayout.findViewById(R.id.section2_arrow_imageview);
		    	if(!section2Expanded)
		    	{
		    		detailText.setVisibility(View.VISIBLE);
		    		section2Expanded = true;
		    		arrowImageView.setImageResource(R.drawable.ic_arrow_drop_up_black_24dp);
		    	}
		    	else
		    	{
		    		detailText.setVisibility(View.GONE);
		    		section2Expanded = false;
		    		arrowImageView.setImageResource(R.drawable.ic_arrow_drop_down_black_24dp);
		    	}
		    }
		};		
		relativeLayout = contentLayout.findViewById(R.id.section2_relativelayout);
		relativeLayout.setOnClickListener(section2OnClick);
		
	
		section4Expanded = false;
		View.OnClickListener section4OnClick = new View.OnClickListener() 
		{
		    @Override
		    public void onClick(View v) 
		    {
		    	TextView detailText = contentLayout.findViewById(R.id.section4_detail_text);
		    	ImageView arrowImageView = contentLayout.findViewById(R.id.section4_arrow_imageview);
		    	if(!section4Expanded)
		    	{
		    		detailText.setVisibility(View.VISIBLE);
		    		section4Expanded = true;
		    		arrowImageView.setImageResource(R.drawable.ic_arrow_drop_up_black_24dp);
		    	}
		    	else
		    	{
		    		detailText.setVisibility(View.GONE);
		    		section4Expanded = false;
		    		arrowImageView.setImageResource(R.drawable.ic_arrow_drop_down_black_24dp);
		    	}
		    }
		};		
		relativeLayout = contentLayout.findViewById(R.id.section4_relativelayout);
		relativeLayout.setOnClickListener(section4OnClick);
		
		
		section5Expanded = false;
		View.OnClickListener section5OnClick = new View.OnClickListener() 
		{
		    @Override
		    public void onClick(View v) 
		    {
		    	TextView detailText = contentLayout.findViewById(R.id.section5_detail_text);
		    	ImageView arrowImageView = contentLayout.findViewById(R.id.section5_arrow_imageview);
		    	if(!section5Expanded)
		    	{
		    		detailText.setVisibility(View.VISIBLE);
		    		section5Expanded = true;
		    		arrowImageView.setImageResource(R.drawable.ic_arrow_drop_up_black_24dp);
		    	}
		    	else
		    	{
		    		detailText.setVisibility(View.GONE);
		    		section5Expanded = false;
		    		arrowImageView.setImageResource(R.drawable.ic_arrow_drop_down_black_24dp);
		    	}
		    }
		};		
		relativeLayout = contentLayout.findViewById(R.id.section5_relativelayout);
		relativeLayout.setOnClickListener(section5OnClick);
		
		// Called only after contentLayout and actionButton are assigned, because the task's popup
		// and result handling use both.
		loadContent();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    // Returning false means no options menu is shown for this screen.
	    return false;
	}	
}
