/*
 * Records speech through the system recognizer, translates the recognized text with the Translate
 * client on a background polling thread, then shows the translation, speaks it with TextToSpeech
 * and lets the user share it. The UI thread and the TranslationLoop share txt, translatedTxt,
 * direct, curLang and cycleThread: onActivityResult writes the recognized text into txt, and the
 * loop picks it up on its next 200 ms pass. onCreate must find the device online before it builds
 * the language list, starts the TTS data check and starts the loop. The TTS engine itself is
 * created only when that check returns to onActivityResult. The chosen language is saved in
 * SharedPreferences and picked from a grid dialog.
 */
package it.mobileapps.util.swiftvoicetranslator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.memetix.mst.language.Language;
import com.memetix.mst.translate.Translate;

import java.util.ArrayList;
import java.util.Locale;

public class MainActivity extends Activity implements TextToSpeech.OnInitListener {
	
	/**
	 * ISO language code of the chosen second language. onCreate replaces it with the value saved
	 * under "curLang", and the grid dialogs replace it on each pick.
	 */
	private String curLang = "en";
	/**
	 * True after btnSpeak (speak in the device language, hear curLang) and false after
	 * btnSpeakInv. The polling thread reads it to pick the direction, and the UI reads it to pick
	 * the colours.
	 */
	private boolean direct = true;
	/**
	 * Stays false until the first successful onInit, so language availability is checked only on
	 * later inits.
	 */
	private boolean workaround = false;

	public static final String PREFS_NAME = "EasyVoiceTransLang";
	private ImageButton btnFlag;

	private ImageAdapter imgAdapter;

	private TextView txtView, txtViewTr, txtViewEt, txtViewTrEt;
	private Button btnSpeak;
	private Button btnSpeakInv;
	private ImageButton txtPlay;
	private ImageButton txtSend;
	
	private TextToSpeech myTTS = null;
	/**
	 * Request code for the TTS data check. It differs from RESULT_SPEECH (1), so onActivityResult
	 * can tell the two results apart.
	 */
	private int MY_DATA_CHECK_CODE = 0;
	/**
	 * Written by the polling thread and read on the UI thread by the play, share and result
	 * handlers, hence volatile.
	 */
	private volatile String translatedTxt = "";
	/**
	 * Latest recognized text. It is set on the UI thread in onActivityResult and compared against
	 * currS by the polling thread.
	 */
	private volatile String txt = "";
	
    private InterstitialAd interstitial;
    /**
     * Static, so the click count survives a new activity instance within the same process.
     */
    static int iIntersBunnerCounter = 0;
    static int iIntersBunnerStep = 3;
	
	int colorBlue = Color.BLUE;
	int colorRed = Color.RED;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Makes the volume keys adjust the music stream, which TextToSpeech uses by default.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.activity_main);
        txtView = (TextView) findViewById(R.id.txtText);
        txtViewTr = (TextView) findViewById(R.id.txtTextTr);
        txtViewEt = (TextView) findViewById(R.id.txtTextEt);
        txtViewTrEt = (TextView) findViewById(R.id.txtTextTrEt);
        
        txtPlay = (ImageButton) findViewById(R.id.txtPlay);
        txtSend = (ImageButton) findViewById(R.id.txtSend);
        btnSpeak = (Button) findViewById(R.id.btnSpeak);
        btnSpeakInv = (Button) findViewById(R.id.btnSpeakInv);
        btnFlag = (ImageButton) findViewById(R.id.btnFlag);
        
        
        // Look up the AdView as a resource and load a request.
        AdView adView = (AdView)this.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
    	adView.loadAd(adRequest);

         interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId("YOUR_AD_UNIT_ID");
        adRequest = new AdRequest.Builder().build();
        interstitial.loadAd(adRequest);

        // Built up front but shown only when the device is offline; its OK button closes the
        // activity.
        AlertDialog alertDialog = new AlertDialog.Builder(
        		this).create();

        // Setting Dialog Title
        alertDialog.setTitle("Ooops!");

        // Setting Dialog Message
        alertDialog.setMessage("Please, check your data connection!");

        // Setting Dialog "OK" Button
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				System.gc();
				finish();
			}
		});
        
		// When offline, everything below is skipped: no language list, no TTS check, no polling
		// thread and no click listeners.
		boolean isOn = isOnline();
        if (isOn==true) {
	    
		 // codLingua and categoryContent are filled in step, so grid position i maps to the
		 // language code codLingua[i].
		 String[] languages = Locale.getISOLanguages();
		    imgAdapter = new ImageAdapter(this);
	       ArrayList<String> categoryContent= new ArrayList<String>();
	       codLingua= new ArrayList<String>();

        for (int i=0; i<languages.length; i++) {
        	 
			Locale loc = new Locale(languages[i], "MEX");
	                
	    	// Only languages the Translate library recognizes are kept; the others are left out of
	    	// the grid.
	    	Language la= Language.fromString(loc.getLanguage());
			if (la!=null)
			{
		        codLingua.add(loc.getLanguage());
		        categoryContent.add(firstUp(loc.getDisplayLanguage()));
			}
	        
		}
	     // The adapter gets the display names in the same order as codLingua.
	     imgAdapter.categoryContent = categoryContent.toArray();
                   
        direct = true;
        
        // The saved language is restored before langText, because langText labels the buttons from
        // curLang and writes it back to preferences.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        curLang = settings.getString("curLang", curLang);
                
        langText();

        Intent checkTTSIntent = new Intent();
        checkTTSIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        // The result comes back in onActivityResult, which creates myTTS on a pass and otherwise
        // starts the TTS data install.
        startActivityForResult(checkTTSIntent, MY_DATA_CHECK_CODE);
        
        // The flag must be true before the thread starts; back-key handling and onDestroy set it
        // to false to end the loop.
        cycleThread = true;
        taskTrasl = new TranslationLoop() ;
			new Thread(taskTrasl).start();
			
	        	btnSpeak.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					
			        iIntersBunnerCounter++;    

	    			// The counter is incremented first. With step 3, click 2 gives (2+1)%3==0 and
	    			// shows the ad, and click 3 gives 3%3==0 and loads the next one; the cycle
	    			// then repeats with clicks 5 and 6.
	    			if ((iIntersBunnerCounter+1) % iIntersBunnerStep == 0) {
	    				Log.i("Main", "displayInterstitial");
	    				displayInterstitial();
	    			}
	    			else if (iIntersBunnerCounter % iIntersBunnerStep == 0) {
	    				AdRequest adRequest = new AdRequest.Builder().build();
	    				Log.i("Main", "interstitial.loadAd");
	    				interstitial.loadAd(adRequest);
	    			}
	    			
	     			direct = true;
			        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

			        // Because direct was just set true, the recognizer listens in the device
			        // default language.
			        Locale loc= null;
			        if (!direct ) loc = new Locale(curLang, "MEX");
			        else 	loc = Locale.getDefault();

			        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,loc.getLanguage() );

			        try {

			            // RESULT_SPEECH routes the recognized text to onActivityResult, which
			            // stores it in txt for the polling thread.
			            startActivityForResult(intent, RESULT_SPEECH);
			            txtView.setText("");

			        } catch (ActivityNotFoundException a) {

			            Toast t = Toast.makeText(getApplicationContext(), "Opps! Your device doesn't support Speech to Text", Toast.LENGTH_SHORT);
			            t.show();

			        }

			    }
			});
	        	btnSpeakInv.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View v) {
						 // With direct false, the recognizer below listens in curLang, and the
						 // loop translates into the default language.
						 direct = false;
				        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

				        Locale loc= null;
				        if (!direct ) loc = new Locale(curLang, "MEX");
				        else 	loc = Locale.getDefault();

				        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,loc.getLanguage() );

				        try {

				            startActivityForResult(intent, RESULT_SPEECH);
				            txtView.setText("");

				        } catch (ActivityNotFoundException a) {

				            Toast t = Toast.makeText(getApplicationContext(), "Opps! Your device doesn't support Speech to Text", Toast.LENGTH_SHORT);
				            t.show();

				        }

				    }
				});
		        txtPlay.setOnClickListener(new ImageButton.OnClickListener() {
		            public void onClick(View v) {
		    			     Locale loc= null;
		    			        // Picks the same target locale the polling thread translates into:
		    			        // curLang when direct, otherwise the device default.
		    			        if (direct ) loc = new Locale(curLang, "MEX");
		    			        else 	loc = Locale.getDefault();
		                    // myTTS stays null until the data check passes and onActivityResult
		                    // creates it.
		                    if (myTTS!=null) {
					        	
		                    	myTTS.setLanguage(loc);
		                        myTTS.speak(translatedTxt, TextToSpeech.QUEUE_FLUSH, null);
		                    }
		            }
		        });
		        txtSend.setOnClickListener(new ImageButton.OnClickListener() {
		            public void onClick(View v) {
	            	 	    			        Intent sendIntent = new Intent();
	            	    			        sendIntent.setAction(Intent.ACTION_SEND);
	            	    			        sendIntent.setType("text/plain");
	            	    			        // Shares the latest translation, or the error message
	            	    			        // that replaced it, as plain text.
	            	    			        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT,translatedTxt );
	            	    			        startActivity(sendIntent);
		            }
		        });
        btnFlag.setOnClickListener(new ImageButton.OnClickListener() {
            public void onClick(View v) {
            	  
					
				    Context mContext = MainActivity.this;
				    LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(LAYOUT_INFLATER_SERVICE);
				    View layout = inflater.inflate(R.layout.categorydialog,
				                                   (ViewGroup) findViewById(R.id.layout_root));
				    GridView gridview = (GridView) layout.findViewById(R.id.gridview);
				    gridview.setAdapter(imgAdapter);
				    
				    gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				        public void onItemClick(AdapterView parent, View v, int position, long id) {
				        	// The position indexes codLingua, whose order matches the names given
				        	// to the adapter.
				        	curLang = codLingua.get(position);
				        	langText();
				        	// dialog is assigned below before show(), so it is set by the time an
				        	// item can be clicked.
				        	dialog.dismiss();
				        }
				    });
				    
				    builder = new AlertDialog.Builder(mContext);
				    builder.setView(layout);
				    dialog = builder.create();
				    dialog.show();
				    
				    ImageView close = (ImageView)layout.findViewById(R.id.close);
				    close.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							
						}
					});
				

		}
		});
        }
        else
        alertDialog.show();
    }
    
    /**
     * Saves curLang, then relabels the speak buttons and the two header labels in the current
     * direction.
     */
    void langText() {
    			 Locale langLoc = new Locale(curLang, "MEX");
    			 Locale defaultLoc =  Locale.getDefault();
    			 
    			 SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    		     SharedPreferences.Editor editor = settings.edit();
    		     editor.putString("curLang", curLang);
    		     // commit writes synchronously on the calling thread.
    		     editor.commit();
        	
        	// Source over target. For example, with an English device and curLang "it", btnSpeak
        	// reads English / Italian and btnSpeakInv reads Italian / English.
        	btnSpeak.setText(firstUp(defaultLoc.getDisplayLanguage()) + "\n  \n" + firstUp(langLoc.getDisplayLanguage()));
        	btnSpeakInv.setText(firstUp(langLoc.getDisplayLanguage()) + "\n \n" + firstUp(defaultLoc.getDisplayLanguage()));
        	
        	// The device language is always blue and curLang always red; direct only decides which
        	// header shows which.
        	if (direct) {
        	txtViewEt.setText("   " + defaultLoc.getDisplayLanguage().toUpperCase());
        	txtViewEt.setTextColor(colorBlue);
        	txtViewTrEt.setText("   " + langLoc.getDisplayLanguage().toUpperCase());
        	txtViewTrEt.setTextColor(colorRed);
        	}
        	else {
            	txtViewEt.setText("   " + langLoc.getDisplayLanguage().toUpperCase());
            	txtViewEt.setTextColor(colorRed);
            	txtViewTrEt.setText("   " + defaultLoc.getDisplayLanguage().toUpperCase());
            	txtViewTrEt.setTextColor(colorBlue);
        	}

        	
     }

    private AlertDialog dialog;
    private AlertDialog.Builder builder;
	TranslationLoop taskTrasl;

	   
    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event)
    {
    	// The menu key opens the same language grid as the flag button.
    	if (keyCode == KeyEvent.KEYCODE_MENU) 	{
    		
		    Context mContext = this;
		    LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(LAYOUT_INFLATER_SERVICE);
		    View layout = inflater.inflate(R.layout.categorydialog,
		                                   (ViewGroup) findViewById(R.id.layout_root));
		    GridView gridview = (GridView) layout.findViewById(R.id.gridview);
		    gridview.setAdapter(imgAdapter);
		    
		    gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		        public void onItemClick(AdapterView parent, View v, int position, long id) {
		        	curLang = codLingua.get(position);
		        	langText();
		        	dialog.dismiss();
		        }
		    });
		    
		    builder = new AlertDialog.Builder(mContext);
		    builder.setView(layout);
		    dialog = builder.create();
		    dialog.show();
		    
		    ImageView close = (ImageView)layout.findViewById(R.id.close);
		    close.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					
				}
			});
        
    	} else
    		if (keyCode == KeyEvent.KEYCODE_BACK)
	        {
    			// Stops the polling loop and releases TTS before finishing. Returning true
    			// consumes the back key; every other key returns false.
    			cycleThread = false;
    			if (myTTS != null)
    				 myTTS.shutdown();
    				System.gc();
					finish();
	            return true;
	        }
    	return false;
    	
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
 
    
    protected static final int RESULT_SPEECH = 1;
    /**
     * Volatile so the polling thread sees the stop written on the UI thread.
     */
    volatile boolean cycleThread;    

   class TranslationLoop implements Runnable {

	   /**
	    * Last text sent for translation. "xxx" differs from the initial empty txt, so the first
	    * pass translates the empty text.
	    */
	   String currS= "xxx";
	   
	    	 public void run() {
	            
	        	// The client credentials are set once per thread, before polling starts.
	        	Translate.setClientId("YOUR_CLIENT_ID");
	            
	            Translate.setClientSecret("YOUR_CLIENT_SECRET");
	    	    	
	            while(cycleThread == true) {
		                try {
		                    // Polls about every 200 ms; an interrupt is only printed and does not
		                    // stop the loop.
		                    Thread.sleep(200);
		                } catch (InterruptedException e) {
		                    e.printStackTrace();
		                }

		                if (!currS .contentEquals(txt) ) {
		                	// Takes a snapshot of txt, so text that arrives during the network
		                	// call still differs from currS and is handled on the next pass.
		                	String srcTxt = txt;

		                	Locale toLoc,fromLoc;

		                	
		                	// direct true translates from the default language to curLang; false
		                	// translates the other way.
		                	if (direct ) {
		                		toLoc = new Locale(curLang, "MEX");
		                		fromLoc = Locale.getDefault();
		                	}
		                	else {
		                		toLoc = Locale.getDefault();
		                		fromLoc = new Locale(curLang, "MEX");
		                	}
		                	
		                	try {
		                		// The network call runs on this background thread, not on the UI
		                		// thread.
		                		translatedTxt = Translate.execute(srcTxt, Language.fromString(fromLoc.getLanguage()), Language.fromString(toLoc.getLanguage()));

		                	
		                	// On a failed call, the message takes the translation's place.
		                	if (translatedTxt==null || translatedTxt.startsWith("TranslateApiException")) {
		                		 translatedTxt = "Sorry, the service is temporarily unavailable. Please try again later!";
		                	}
		                	
		                    Locale loc= null;
		                    if (direct) 
			                        loc =  new Locale(curLang, "MEX");
			                        else 	
			                        loc = Locale.getDefault();
		                	
		                	// If TTS is not ready yet, the translation is only shown, not spoken.
		                	if (myTTS!=null) {
		                		
		                	myTTS.setLanguage(loc);
		    			     myTTS.speak(translatedTxt, TextToSpeech.QUEUE_FLUSH, null);
		                	}
		            	}
	                	catch (Exception e) {
	                	e.printStackTrace();
	                	
	                	// Any exception from the call or from TTS replaces the translation with
	                	// this message, which is then shown and can be shared.
	                	translatedTxt = "Sorry, the service is temporarily unavailable. please try again later!";
	                	
	                	// Toasts must be shown from the UI thread
	                	runOnUiThread(new Runnable() {
	                		public void run() {
	                			Toast t = Toast.makeText(getApplicationContext(), "Opps! Please check your internet connection", Toast.LENGTH_SHORT);
	                			t.show();
	                		}
	                	});
	                	}
	                	// The translation, or the message, is shown from the UI thread when it is ready.
	                	runOnUiThread(new Runnable() {
	                		public void run() {
	                			txtViewTr.setText(translatedTxt);
	                		}
	                	});
	                	// currS takes the text just handled, whether it succeeded or failed, so the
	                	// same text is not sent again, and text that came in meanwhile is sent next.
	                	currS = srcTxt;
		                }	               
	            }
	       }
		}
       
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        boolean isOn = isOnline();
        if (isOn==false ) {
        	
        	Toast t = Toast.makeText(getApplicationContext(), "Opps! Please check your internet connection", Toast.LENGTH_SHORT);
        	t.show();
        }
        else {
        
        // TTS is created at most once, and only from the data check result.
        if (myTTS == null && requestCode==MY_DATA_CHECK_CODE) {
        if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) 
            myTTS = new TextToSpeech(this, this); 
        else {
            Intent installTTSIntent = new Intent();
            installTTSIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
            startActivity(installTTSIntent);
        }
        }

        // res stays empty for any other request code, a cancelled recognition or missing data. For
        // example, the TTS check result (code 0) sets txt to "" and clears the text view.
        String res="";
        switch (requestCode) {

        case RESULT_SPEECH: {
            if (resultCode == RESULT_OK && null != data) {

                ArrayList<String> text = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                // The first entry is the recognizer's best match.
                res = text.get(0);

            }
            break;
        }
        }
            
            txt = res;
            txtView.setText(txt);
            // The spoken text takes the colour of its language: blue for the device language, red
            // for curLang.
            if (direct) txtView.setTextColor(colorBlue);
            else txtView.setTextColor(colorRed);
            
           // The polling thread shows the new translation when it is ready; until then the last
           // one stays, which is also the translation when the same text is heard again.
    	    txtViewTr.setText(translatedTxt);
    	    if (direct) txtViewTr.setTextColor(colorRed);
            else txtViewTr.setTextColor(colorBlue);
            
          // Refreshes the header labels to match the direction of this recording.
          langText();
        }
    }    
        
    @Override
    public void onInit(int initStatus) {
    	 if (initStatus ==TextToSpeech.SUCCESS) {
    		 Locale loc =null;
    		 // Uses curLang only when it is non-empty and direct is true; otherwise it uses the
    		 // device default.
    		 if (curLang!=null && curLang.length()>0 && direct)
                loc =  new Locale(curLang, "MEX");
                else 	
                loc = Locale.getDefault();
            
            if(myTTS!=null) {
            	myTTS.setLanguage(loc); 

            	// Fall back to the default locale when the language is missing (checked after the first init)
            	if (workaround && TextToSpeech.LANG_NOT_SUPPORTED==myTTS.isLanguageAvailable(loc)) {

            		Toast.makeText(MainActivity.this, "Sorry! The language (" +loc.getDisplayLanguage()+ ") is not supported to be reproduced!", Toast.LENGTH_LONG).show();
            		myTTS.setLanguage(Locale.getDefault());
            	}
            	else workaround = true;
    		    }
    	    }
    	    else   if(initStatus == TextToSpeech.ERROR){ 
    	    	Toast.makeText(MainActivity.this, "Sorry! Text To Speech failed...", Toast.LENGTH_LONG).show();
    	    	
    	    }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the polling loop after its current pass, since the thread only checks the flag
        // between passes.
        cycleThread = false;
        if (myTTS != null)
        	myTTS.shutdown();
        
        
    }

    /**
     * Capitalizes the first character, for example "italiano" becomes "Italiano". It needs a
     * non-empty, non-null string.
     */
    public String firstUp(String stringa) {
    return stringa.substring(0, 1).toUpperCase() + stringa.substring(1);
    }
    
	/**
	 * True only when an active network exists and reports itself both available and connected.
	 */
	public boolean isOnline() {
	    ConnectivityManager cm =
	        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    return cm.getActiveNetworkInfo() != null && 
	       cm.getActiveNetworkInfo().isAvailable() && 
	       cm.getActiveNetworkInfo().isConnected();
	}

	private ArrayList<String> codLingua;

	public void displayInterstitial() {
	    // If the ad has not finished loading, nothing is shown, and the counter simply moves on.
	    if (interstitial.isLoaded()) {
	        interstitial.show();
	    }
	}
}
