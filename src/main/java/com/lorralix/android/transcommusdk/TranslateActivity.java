/*
 * Shows a screen that fetches the strings still awaiting translation between two languages and
 * walks the user through them one at a time. onCreate wires the views, reads the application code
 * and language ids from the starting intent, builds the client and starts the load. The network
 * calls run on background threads and post their results back through a Handler to the UI thread.
 * translationStrings and currentIndex are shared by navigation, display and submission. A refused
 * submission sends the user to login, and onActivityResult then resends the same input.
 */
package com.lorralix.android.transcommusdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorralix.android.transcommusdk.storage.TransCommuStorage;
import com.lorralix.android.transcommusdk.storage.UserCredentialsEntry;
import com.lorralix.java.transcommusdk.TransCommuClient;
import com.lorralix.java.transcommusdk.exceptions.AppNotFoundException;
import com.lorralix.java.transcommusdk.exceptions.InvalidCredentialsException;
import com.lorralix.java.transcommusdk.exceptions.SourceTranslationNotAvailableException;
import com.lorralix.java.transcommusdk.exceptions.SourceTranslationStringNotAvailableException;
import com.lorralix.java.transcommusdk.exceptions.TargetTranslationNotAvailableException;
import com.lorralix.java.transcommusdk.models.TranslationString;
import com.lorralix.java.transcommusdk.models.TranslationStringValue;

import java.io.IOException;
import java.util.ArrayList;

public final class TranslateActivity extends Activity
{
	public final static String APPLICATION_CODE_EXTRA = "ApplicationCode";
	public final static String SOURCE_TRANSLATION_ID_EXTRA = "SourceTranslationId";
	public final static String TARGET_TRANSLATION_ID_EXTRA = "TargetTranslationId";
	
	private TextView descriptionView;
	private TextView valueView;
	EditText translationInput;
	private EditText noteInput;
	private Button showOtherTranslationsButton;
	private Button showOwnTranslationsButton;
	private Button helpButton;
	Button submitButton;
	private Button loginButton;
	private View ownTranslationsView;
	private View otherTranslationsView;
	private Button previousButton;
	private Button nextButton;

	int sourceTranslationId;
	int targetTranslationId;
	private String applicationCode;

	/**
	 * Stays null until the first load succeeds, so every handler that reads it first checks for
	 * null.
	 */
	TranslationString[] translationStrings;
	int currentIndex;
	/**
	 * Rebuilt for each shown string, and null when that string has no such translations, which is
	 * why the show buttons check for null.
	 */
	AlertDialog otherTranslationsDialog;
	AlertDialog ownTranslationsDialog;
	/**
	 * Replaced by createClient after a successful login, so code should read this field at call
	 * time rather than keep its own copy.
	 */
	TransCommuClient client;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(new TranslateLayout(this).create());
		
		descriptionView = (TextView)findViewById(6);
		valueView = (TextView)findViewById(8);
		translationInput = (EditText)findViewById(9);
		noteInput = (EditText)findViewById(19);
		showOtherTranslationsButton = (Button)findViewById(4);
		showOwnTranslationsButton = (Button)findViewById(3);
		helpButton = (Button)findViewById(20);
		submitButton = (Button)findViewById(2);
		loginButton = (Button)findViewById(21);
		ownTranslationsView = findViewById(12);
		otherTranslationsView = findViewById(15);
		previousButton = (Button)findViewById(13);
		nextButton = (Button)findViewById(16);
		
		showOtherTranslationsButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				if(otherTranslationsDialog != null)
					otherTranslationsDialog.show();
			}
		});
		
		showOwnTranslationsButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				if(ownTranslationsDialog != null)
					ownTranslationsDialog.show();
			}
		});
		
		helpButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				EnglishStrings.showMessage(TranslateActivity.this, LocalizedStrings.getStrings().translateHelpText());
			}
		});
		
		submitButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				submitTranslation();
			}
		});
		
		loginButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(TranslateActivity.this, LoginActivity.class);
				intent.putExtra(LoginActivity.LOGIN_REASON_EXTRA, 3);
				startActivityForResult(intent, 1);
			}
		});
		
		previousButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				if(translationStrings == null)
					return;
				currentIndex--;
				if(currentIndex < 0)
				{
					currentIndex = translationStrings.length - 1;
					Toast.makeText(TranslateActivity.this, LocalizedStrings.getStrings().wrappedToLastMessage(), Toast.LENGTH_LONG).show();
				}
				showCurrentTranslationString();
			}
		});
		
		nextButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				showNextTranslationString();
			}
		});
		
		// Keeps Submit enabled only while the translation box has text; clearing the box in
		// showCurrentTranslationString disables it again.
		translationInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				boolean enabled = translationInput.getText().length() > 0;
				submitButton.setEnabled(enabled);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			
			@Override
			public void afterTextChanged(Editable s) { }
		});
		
		Intent intent = getIntent();
		// Missing extras fall back to id 0, which is passed to the server unchanged.
		sourceTranslationId = intent.getIntExtra(SOURCE_TRANSLATION_ID_EXTRA, 0);
		targetTranslationId = intent.getIntExtra(TARGET_TRANSLATION_ID_EXTRA, 0);
		applicationCode = intent.getStringExtra(APPLICATION_CODE_EXTRA);
		
		// A null or empty code stops the activity here, before any client is built or request
		// sent.
		if(applicationCode == null || applicationCode.equals(""))
			throw new MissingApplicationCodeException("No application code found in the intent that started the Translate activity");

		// The client must exist before the load, because the background thread calls it directly.
		createClient();
		loadPendingTranslations();
	}

	/**
	 * Fetches the pending strings off the UI thread behind a progress dialog, then either closes
	 * the activity or shows the first string.
	 */
	final void loadPendingTranslations()
	{
		final Strings strings = LocalizedStrings.getStrings();
		final ProgressDialog dialog = ProgressDialog.show(TranslateActivity.this, strings.loadingMessage(), strings.loadingTextMessage());
		// Created on the calling UI thread, so the runnables posted from the worker run on that
		// thread and may touch views.
		final Handler handler = new Handler();
		
		Thread thread = new Thread(new Runnable() {
			
			public void run()
			{
				try
				{
					final TranslationString[] pendingTranslationStrings = client.getPendingTranslationStrings(sourceTranslationId, targetTranslationId);
					
					handler.post(new Runnable() {
						
						@Override
						public void run()
						{
							dialog.dismiss();
							
							// With nothing to translate, the activity ends with RESULT_OK once the
							// user closes the message.
							if(pendingTranslationStrings.length == 0)
								EnglishStrings.showMessageThen(TranslateActivity.this, strings.sourceNoTextMessage(),
										new EnglishStrings.Callback() {
											
											@Override
											public void onComplete()
											{
												setResult(RESULT_OK);
												finish();
											}
										});
								
							else
							{
								// The field is assigned only here, on the UI thread, so navigation
								// never sees a half-loaded list.
								translationStrings = pendingTranslationStrings;
								currentIndex = 0;
								showCurrentTranslationString();
							}
						}
					});
				}
				catch(IOException ex)
				{
					handler.post(new Runnable() {
						
						@Override
						public void run()
						{
							dialog.dismiss();
							// On a load failure the activity stays open with translationStrings
							// still null, so Previous, Next and Submit do nothing.
							EnglishStrings.showMessage(TranslateActivity.this, strings.networkErrorMessage());
						}
					});
				}
				catch(AppNotFoundException ex)
				{
					handler.post(new Runnable() {
						
						@Override
						public void run()
						{
							dialog.dismiss();
							EnglishStrings.showMessage(TranslateActivity.this, strings.appNotFoundMessage());
						}
					});
				}
				catch(SourceTranslationNotAvailableException ex)
				{
					handler.post(new Runnable() {
						
						@Override
						public void run()
						{
							dialog.dismiss();
							EnglishStrings.showMessage(TranslateActivity.this, strings.languagesUnavailableMessage());
						}
					});
				}
				catch(TargetTranslationNotAvailableException ex)
				{
					handler.post(new Runnable() {
						
						@Override
						public void run()
						{
							dialog.dismiss();
							EnglishStrings.showMessage(TranslateActivity.this, strings.targetLanguageUnavailableMessage());
						}
					});
				}
			}
		});
		thread.start();
	}

	/**
	 * Fills the screen from translationStrings[currentIndex]. It requires a loaded list and an
	 * index in range, which every caller ensures. Translations are split by username into two
	 * groups, and each group's dialog is rebuilt.
	 */
	final void showCurrentTranslationString()
	{
		TranslationString translationString = translationStrings[currentIndex];
		Strings strings = LocalizedStrings.getStrings();
		
		TranslationStringValue translation = translationString.getAcceptedTranslationStringValue();
		String description = translation.getDescription();
		if(description != null && !description.equals(""))
		{
			descriptionView.setText(description);
			descriptionView.setTextColor(Color.BLACK);
		}
		else
		{
			descriptionView.setText(strings.noDescriptionMessage());
			descriptionView.setTextColor(Color.GRAY);
		}
		
		String value = translation.getValue();
		valueView.setText(value);
		
		// A null username means no one is logged in, so every translation counts as another user's
		// and the own list stays empty.
		String yourUsername = client.getUsername();
		
		TranslationStringValue[] allTranslations = translationString.getTranslations();
		ArrayList<TranslationStringValue> otherTranslationsList = new ArrayList<TranslationStringValue>();
		
		for(TranslationStringValue otherTranslationStringValue : allTranslations)
		{
			String thisUsername = otherTranslationStringValue.getUsername();
			// The username is compared with equals, so a translation whose username is null still
			// counts as another user's.
			if(yourUsername == null || yourUsername.equals(thisUsername) == false)
				otherTranslationsList.add(otherTranslationStringValue);
		}
		
		TranslationStringValue[] otherTranslations = otherTranslationsList.toArray(new TranslationStringValue[0]);

		boolean hasOtherTranslations = otherTranslations.length > 0;
		otherTranslationsView.setVisibility(hasOtherTranslations ? View.VISIBLE : View.GONE);
		
		TranslationStringValue[] ownTranslations = getOwnTranslations(translationString);
		boolean hasOwnTranslations = ownTranslations.length > 0;
		ownTranslationsView.setVisibility(hasOwnTranslations ? View.VISIBLE : View.GONE);
		
		// Building a dialog only for a non-empty group matters because createTranslationsDialog
		// reads element 0 unconditionally.
		otherTranslationsDialog = hasOtherTranslations ? createTranslationsDialog(otherTranslations) : null;
		ownTranslationsDialog = hasOwnTranslations ? createTranslationsDialog(ownTranslations) : null;

		// Clearing both boxes drops any unsent text, so moving to another string discards a
		// half-typed translation.
		translationInput.setText("");
		noteInput.setText("");
	}

	/**
	 * Returns the translations whose username equals the client's, or an empty array when no one
	 * is logged in.
	 */
	private TranslationStringValue[] getOwnTranslations(TranslationString translationString)
	{
		String yourUsername = client.getUsername();
		if(yourUsername == null)
			return new TranslationStringValue[0];

		ArrayList<TranslationStringValue> ownTranslationsList = new ArrayList<TranslationStringValue>();
		for(TranslationStringValue translationStringValue : translationString.getTranslations())
			if(yourUsername.equals(translationStringValue.getUsername()))
				ownTranslationsList.add(translationStringValue);
		
		return ownTranslationsList.toArray(new TranslationStringValue[0]);
	}
	
	/**
	 * Builds a fresh client and applies the stored username and password if there are any, so a
	 * login made since the last call takes effect.
	 */
	private void createClient()
	{
		TransCommuClient newClient = new TransCommuClient(applicationCode);
		
		TransCommuStorage storage = new TransCommuStorage(this);
		UserCredentialsEntry credentials = storage.getUserCredentials();
		if(credentials != null)
			newClient.setCredentials(credentials.getUsername(), credentials.getPassword());
		
		client = newClient;
	}
	
	/**
	 * Builds a dialog that pages through the given translations and starts on the first one. The
	 * array must not be empty.
	 */
	private AlertDialog createTranslationsDialog(final TranslationStringValue[] translations)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		final View view = new TranslationsDialogLayout(this).create();
		builder.setView(view);
		
		final TextView descriptionText = (TextView)view.findViewById(5);
		final TextView valueText = (TextView)view.findViewById(7);
		Button nextButton = (Button)view.findViewById(3);
		Button previousButton = (Button)view.findViewById(2);
		
		// With a single translation both buttons are disabled, since paging would only show the
		// same entry again.
		boolean enabled = translations.length > 1;
		
		nextButton.setEnabled(enabled);
		previousButton.setEnabled(enabled);
		
		// One listener for both buttons, so that they share the current position
		OnClickListener listener = createCarouselListener(translations, descriptionText, valueText);
		
		nextButton.setOnClickListener(listener);
		previousButton.setOnClickListener(listener);
		
		bindTranslationValue(descriptionText, valueText, translations[0]);
		
		return builder.create();
	}
	
	/**
	 * The index starts at 0, matching the translation bound first by createTranslationsDialog.
	 */
	private OnClickListener createCarouselListener(final TranslationStringValue[] translations, final TextView descriptionText, final TextView valueText)
    {
	    return new OnClickListener() {
	    	
	    	private int index;
	    	
	    	@Override
	    	public void onClick(View v)
	    	{
	    		// Id 3 is the id looked up for the dialog's next button, so it moves forward; any
	    		// other view moves back.
	    		if(v.getId() == 3)
	    		{
	    			index++;
	    			// Wraps at both ends: with 3 translations, Next at index 2 gives 3, which
	    			// exceeds 2 and resets to 0, while Previous at 0 gives -1 and jumps to 2.
	    			if(index > translations.length - 1)
	    				index = 0;
    			}
	    		else
	    		{
	    			index--;
	    			if(index < 0)
	    				index = translations.length - 1;
    			}
	    		
				TranslationStringValue translationStringValue = translations[index];
	    		bindTranslationValue(descriptionText, valueText, translationStringValue);
	    	}
	    };
    }

	/**
	 * Shows the description in black when it is non-empty, otherwise the localized placeholder in
	 * gray, and then the value text.
	 */
	private static void bindTranslationValue(TextView descriptionText, TextView valueText, TranslationStringValue translationStringValue)
    {
	    String description = translationStringValue.getDescription();
		if(description != null && !description.equals(""))
		{
			descriptionText.setText(description);
			descriptionText.setTextColor(Color.BLACK);
		}
		else
		{
			descriptionText.setText(LocalizedStrings.getStrings().noDescriptionMessage());
			descriptionText.setTextColor(Color.GRAY);
		}
		
		valueText.setText(translationStringValue.getValue());
    }
	
	/**
	 * Sends the typed translation for the current string on a background thread. On success it
	 * adds the new value to the local copy of that string and moves on.
	 */
	final void submitTranslation()
	{
		// Guards the button and the post-login resubmit when no strings have loaded.
		if(translationStrings == null)
			return;
		// Input, note and target string are captured before the thread starts, so navigating
		// during the upload cannot change what is sent.
		final String value = translationInput.getText().toString();
		final String note = noteInput.getText().toString();
		final TranslationString translationString = translationStrings[currentIndex];
		final int sourceTranslationStringId = translationString.getTranslationStringId();
		
		final Strings strings = LocalizedStrings.getStrings();
		final ProgressDialog dialog = ProgressDialog.show(this, strings.sendingTranslationMessage(), strings.translationBeingSentMessage());
		final Handler handler = new Handler();
		
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run()
			{
				try
				{
					client.addTranslationStringValue(value, note, sourceTranslationStringId, targetTranslationId);
					
					handler.post(new Runnable() {
						
						@Override
						public void run()
						{
							dialog.dismiss();

							// Appending locally lets the own-translations dialog include this
							// value when the user returns to the string, without reloading from
							// the server.
							TranslationStringValue translationStringValue = new TranslationStringValue(value, note, client.getUsername());
							TranslationStringValue[] oldTranslationStringValues = translationString.getTranslations();
							ArrayList<TranslationStringValue> newTranslationStringValuesList = new ArrayList<TranslationStringValue>();
							for(TranslationStringValue item : oldTranslationStringValues)
								newTranslationStringValuesList.add(item);
							newTranslationStringValuesList.add(translationStringValue);
							translationString.setTranslations(newTranslationStringValuesList.toArray(new TranslationStringValue[0]));

							// With only one string, this wraps back to index 0 and shows the same
							// string again, now with the new value listed.
							showNextTranslationString();
						}
					});
				}
				catch(IOException e)
				{
					// Failure paths leave both input boxes untouched, so the user can retry
					// without retyping.
					handler.post(new Runnable() {
						
						@Override
						public void run()
						{
							dialog.dismiss();
							EnglishStrings.showMessage(TranslateActivity.this, strings.networkErrorMessage());
						}
					});
				}
				catch(AppNotFoundException ex)
				{
					handler.post(new Runnable() {
						
						@Override
						public void run()
						{
							dialog.dismiss();
							EnglishStrings.showMessage(TranslateActivity.this, strings.appNotFoundMessage());
						}
					});
				}
				catch(TargetTranslationNotAvailableException ex)
				{
					handler.post(new Runnable() {
						
						@Override
						public void run()
						{
							dialog.dismiss();
							EnglishStrings.showMessage(TranslateActivity.this, strings.targetLanguageUnavailableMessage());
						}
					});
				}
				catch(SourceTranslationStringNotAvailableException ex)
				{
					handler.post(new Runnable() {
						
						@Override
						public void run()
						{
							dialog.dismiss();
							EnglishStrings.showMessage(TranslateActivity.this, strings.sourceTextUnavailableMessage());
						}
					});
				}
				catch(InvalidCredentialsException e)
				{
					// Rejected credentials lead to login with request code 0; on success
					// onActivityResult calls submitTranslation again, which rereads the
					// still-filled input boxes.
					handler.post(new Runnable() {
						
						@Override
						public void run()
						{
							dialog.dismiss();
							Intent intent = new Intent(TranslateActivity.this, LoginActivity.class);
							intent.putExtra(LoginActivity.LOGIN_REASON_EXTRA, 3);
							startActivityForResult(intent, 0);
						}
					});
				}
			}
		});
		thread.start();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The user has successfully logged in, so re-create the client to get the credentials, and submit the translation
		// when the login came from a refused submission (request 0), or show the current string for the new user when
		// it came from the Login button (request 1) and the strings have loaded
		
		if(resultCode == RESULT_OK)
		{
			createClient();
			if(requestCode == 0)
				submitTranslation();
			else if(translationStrings != null)
				showCurrentTranslationString();
		}
	}

	/**
	 * Advances to the next string and wraps to the first with a notice: with 5 strings, index 4
	 * becomes 5, which exceeds 4 and resets to 0.
	 */
	final void showNextTranslationString()
    {
		if(translationStrings == null)
			return;
	    // currentIndex changes only when translationStrings is non-null, so the index always
	    // refers to the loaded list.
	    currentIndex++;
		if(currentIndex > translationStrings.length - 1)
		{
			currentIndex = 0;
			Toast.makeText(TranslateActivity.this, LocalizedStrings.getStrings().wrappedToFirstMessage(), Toast.LENGTH_LONG).show();
		}

		showCurrentTranslationString();
    }
}
