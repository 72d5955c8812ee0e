/*
 * Wraps the platform SpeechRecognizer in two modes. In continuous mode, startVoiceInput starts a
 * session, and onResults and onError restart it after each utterance, writing each accepted phrase
 * and its score into the current form's targets. In blocking mode, recognizeBlocking polls
 * resultState until handleResults sets it. The same object is the broadcast receiver that
 * selectLanguage uses to learn the supported languages, again signalling through resultState.
 * Recognizer calls go to the UI thread through the form's handler, and the listening and finished
 * flags decide whether a callback restarts listening.
 */
package com.milerel.kclientlibv40;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class ProcessTask extends BroadcastReceiver implements RecognitionListener
	{
	/**
	 * Created lazily on the UI thread. releaseRecognizer and the dialog path of recognizeBlocking
	 * destroy it and set it to null, so later calls create it again.
	 */
	private SpeechRecognizer recognizer = null;
	/**
	 * Names of the form targets that receive the recognized text and its score in continuous mode.
	 */
	String textTarget = "";
	String scoreTarget = "";
	/**
	 * Threshold on the 0–100 scale; in continuous mode, results with a known confidence below it
	 * are dropped.
	 */
	double minConfidence = 0.0;
	/**
	 * Filled by the blocking branch of handleResults and read by recognizeBlocking once
	 * resultState turns non-zero.
	 */
	String lastResult = "";
	/**
	 * Top score scaled to 0–100, or -1 when the recognizer gave no scores.
	 */
	double lastConfidence = 0.0;
	/**
	 * Non-null only while a blocking caller waits: 0 means pending, 1 means a result or a language
	 * was found, and -1 means the language is not supported. Being non-null sends handleResults
	 * into its blocking branch.
	 */
	private volatile AtomicInteger resultState = null; 
	/**
	 * Set when a session ends, on end of speech or a terminal error; onError uses it to decide
	 * whether to report or restart.
	 */
	private volatile boolean finished = false;
	/**
	 * True while continuous mode is active. cancelListening clears it, which stops the restarts in
	 * onResults and onError.
	 */
	private volatile boolean listening = false;
	// Which language to use?
	private Locale language = null;
	/**
	 * The matched entry from the supported-language list, sent as the language preference
	 * alongside language.
	 */
	private String languagePreference = "";
	/**
	 * The code requested by selectLanguage, compared against the broadcast answer in onReceive.
	 */
	private String languageToCheck = "";

	/**
	 * Creates the shared instance once and stores it in CDadosCarregados.speechInputReceiver; a
	 * second call returns "" at once. The instance is stored only after the recognizer was
	 * created. The method returns a message if recognition is unavailable or setup throws.
	 */
	public static String initRecognizer(final CMyFormDlg dlg)
		{
		if (CDadosCarregados.speechInputReceiver != null)
			return ""; // Already initialized.
		final ProcessTask task = new ProcessTask();
		StringHolder error = new StringHolder("");
		task.language = null;
		task.languagePreference = "";
		try
			{
			if (!SpeechRecognizer.isRecognitionAvailable(dlg))
				return "Speech recognition is not available!";
			// SpeechRecognizer must be created and used on the main thread, so creation goes
			// through the dialog's UI handler.
			CUtil.runOnUiThread(true, dlg.uiHandler, new UiAction()
				{
				@Override
				public void run()
					{
					task.recognizer = SpeechRecognizer.createSpeechRecognizer(dlg);
					task.recognizer.setRecognitionListener(task);
					}
				});
			}
		catch (Exception e)
			{
			return CUtil.exceptionMessage(e);
			}
		CDadosCarregados.speechInputReceiver = task;
		return error.value;
		}

	/**
	 * Starts continuous listening. It needs RECORD_AUDIO, stores the targets and threshold for
	 * handleResults, stops any running session, then builds a free-form dictation intent with one
	 * result and starts the recognizer on the UI thread. It returns "" once the start is posted;
	 * output arrives later through onResults.
	 */
	public String startVoiceInput(final CMyFormDlg dlg, String textTarget,
				String scoreTarget, double minConfidence)
		{
		if (!dlg.ensurePermission(Manifest.permission.RECORD_AUDIO))
			return "User did not give permission to record audio!";
		this.textTarget = textTarget;
		this.scoreTarget = scoreTarget;
		this.minConfidence = minConfidence;
		try
			{
			if (recognizer == null)
				if (!SpeechRecognizer.isRecognitionAvailable(dlg))
					{
					resultState = null;
					return "Speech recognition is not available!";
					}
			// cancelListening clears listening, so it must run before the UI action sets listening
			// back to true.
			cancelListening(dlg);
			CUtil.runOnUiThread(true, dlg.uiHandler, new UiAction()
				{
				@Override
				public void run()
					{
					if (recognizer == null)
						{
						recognizer = SpeechRecognizer.createSpeechRecognizer(dlg);
						recognizer.setRecognitionListener(ProcessTask.this);
						}
					// Prepare the intent.
					Intent recognizerIntent = new Intent(
						RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
					recognizerIntent.putExtra(
						RecognizerIntent.EXTRA_LANGUAGE_MODEL,
						RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
					recognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS,
						1);
					// With no language selected, the device default locale is used. A language
					// chosen by selectLanguage also sends the matched preference string.
					if (language == null)
						recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,
							Locale.getDefault());
					else
						{
						recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,
							language);
						recognizerIntent.putExtra(
							RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE,
							languagePreference);
						}
					recognizerIntent.putExtra(
 						"android.speech.extra.DICTATION_MODE", true);
					// Do it.
					listening = true;
					finished = false;
					recognizer.startListening(recognizerIntent);
					}
				});
			return "";
			}
		catch (Exception e)
			{
			listening = false;
			return CUtil.exceptionMessage(e);
			}
		}

	/**
	 * In blocking mode, resultState is set to 1 even for null or empty candidates, which leaves
	 * lastResult empty. In continuous mode, nothing happens unless listening is true.
	 */
	public void handleResults(ArrayList<String> candidates,
		float[] confidenceScores)
		{
		Log.d("KALIPSO", "RecognitionResults");
		if (resultState != null)
			{
			// Blocking.
			if (candidates == null)
				lastResult = "";
			else if (candidates.isEmpty())
				lastResult = "";
			else
				{
				lastResult = candidates.get(0);
				// Scores arrive in 0–1, so 0.87 becomes 87.0.
				if (confidenceScores != null)
					lastConfidence = confidenceScores[0] * 100.0;
				else
					lastConfidence = -1.0;
				}
			resultState.set(1);
			return;
			}
		// Continuous mode.
		if (!listening)
			return;
		if (candidates == null)
			return;
		if (candidates.isEmpty())
			return;
		double confidence = -1.0;
		if (confidenceScores != null)
			confidence = confidenceScores[0] * 100.0;
		// A score of exactly 0 counts as missing (-1), and a missing score skips the threshold.
		// For example, 0.5 becomes 50.0, which is rejected when minConfidence is 60.
		if (confidence == 0.0)
			confidence = -1.0;
		if ((confidence >= 0.0) && (confidence < minConfidence))
			return; 
		// The text goes to textTarget and the formatted confidence to scoreTarget; an unknown
		// score is written as -1 in the same format.
		CDadosCarregados.currentForm.SetTarget(textTarget,
			candidates.get(0), true, true, null);
		CDadosCarregados.currentForm.SetTarget(scoreTarget,
			CUtil.DoubleToString(confidence, 12, 2), true, true, null);
		// When the form has hasV2 set, a local script job runs after each accepted phrase.
		if (CDadosCarregados.currentForm.hasV2)
			{
			ScriptCommands sc = new ScriptCommands(CDadosCarregados
				.currentForm.uiHandler, CDadosCarregados
				.currentForm);
			sc.running = false;
			sc.runLocalJob(CDadosCarregados.currentForm.formId,
				-2, "V_(2)");
			}
		}

	/**
	 * Runs one recognition and waits for it, polling resultState every 150 ms. With UI true, it
	 * destroys the service recognizer and launches the recognition activity with request code 14;
	 * otherwise it starts the service recognizer directly. Either way, the wait ends only when
	 * resultState becomes non-zero. On success it fills outputChars and confidence and returns "";
	 * otherwise it returns a message for timeout, empty result, low confidence or an exception.
	 */
	public String recognizeBlocking(final CMyFormDlg dlg, boolean UI,
		int timeOut, double minAcceptConfidence, final String prompt,
		StringHolder outputChars, DoubleHolder confidence)
		{
		try
			{
			// Stops any continuous session so that its restart logic cannot fire during this call.
			cancelListening(dlg);
			final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
			if (language == null)
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,
					Locale.getDefault());
			else
				{
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE,
					languagePreference);
				}
			finished = false;
			final ProcessTask rl = this;
			// Must be set before recognition starts, so that even an early callback takes the
			// blocking branch of handleResults.
			resultState = new AtomicInteger(0);
			if (UI)
				{
				CUtil.runOnUiThread(true, dlg.uiHandler, new UiAction()
					{
					@Override
					public void run()
						{
						if (recognizer != null)
							{
							recognizer.destroy();
							recognizer = null;
							}
						}
					});
				// Start the activity, wait for the result.
				if (!prompt.equals(""))
					intent.putExtra(RecognizerIntent.EXTRA_PROMPT, prompt);
				// The prompt extra is added only on this activity path.
				dlg.startActivityForResult(intent, 14);
				}
			else
				{
				// Startlistening.
				if (!dlg.ensurePermission(Manifest.permission.RECORD_AUDIO))
					{
					resultState = null;
					return "User did not give permission to record audio!";
					}
				if (recognizer == null)
					if (!SpeechRecognizer.isRecognitionAvailable(dlg))
						{
						resultState = null;
						return "Speech recognition is not available!";
						}
				CUtil.runOnUiThread(true, dlg.uiHandler, new UiAction()
					{
					@Override
					public void run()
						{
						if (recognizer == null)
							{
							recognizer = SpeechRecognizer.createSpeechRecognizer(dlg);
							recognizer.setRecognitionListener(rl);
							}
						recognizer.startListening(intent);
						}
					});
				}
			// timeOut is in seconds, and 0 means 5000 ms; for example, 3 gives 3000 ms. Elapsed
			// uptime is checked between 150 ms sleeps, so the real wait can exceed the limit by up
			// to one sleep.
			long timeOutMillis = (timeOut == 0) ? 5000 : timeOut * 1000L;
			long c = CUtil.uptimeMillis();
			while (resultState.get() == 0)
				{
				long current = CUtil.uptimeMillis() - c;
				if (current > timeOutMillis)
					{
					if (recognizer != null)
						{
						CUtil.runOnUiThread(true, dlg.uiHandler, new UiAction()
							{
							@Override
							public void run()
								{
								recognizer.stopListening();
								}
							});
						}
					// On timeout resultState is cleared, so a late callback no longer goes through
					// the blocking branch of handleResults.
					resultState = null;
					return "Timeout, nothing recognized!";
					}
				CUtil.sleepMillis(150);
				}
			// Ok, done.
			resultState = null;
			if (lastResult.equals(""))
				return "Nothing recognized!";
			// As in continuous mode, 0 counts as unknown, and an unknown confidence is always
			// accepted. For example, 45.0 against a minimum of 50 returns "Insufficient
			// confidence!".
			if (lastConfidence == 0.0)
				lastConfidence = -1.0;
			if ((lastConfidence >= 0.0) && (lastConfidence < minAcceptConfidence))
				return "Insufficient confidence!";
			// Got it.
			outputChars.value = lastResult;
			confidence.value = lastConfidence;
			return "";
			}
		catch (Exception e)
			{
			resultState = null;
			return CUtil.exceptionMessage(e);
			}
		}

	/**
	 * An empty code reverts to the device default. Otherwise it sends an ordered broadcast for
	 * voice details, with this object as the final receiver, and polls up to 10 times at 500 ms
	 * (about 5 s) for onReceive's answer. A running continuous session is stopped first and
	 * restarted afterwards on every path, but the restart's return value is passed back only on
	 * the success and empty-code paths.
	 */
	public String selectLanguage(CMyFormDlg dlg, String language)
		{
		// Stop an active listening.
		boolean needStart = listening;
		if (needStart)
			cancelListening(dlg);
		if (language.equals(""))
			{
			// Use device default language.
			this.language = null;
			this.languagePreference = "";
			return (needStart) ? startVoiceInput(dlg, textTarget, scoreTarget,
				minConfidence) : "";
			}
		// This shares resultState with recognizeBlocking, so the two must not overlap.
		resultState = new AtomicInteger(0);
		languageToCheck = language;
		dlg.sendOrderedBroadcast(RecognizerIntent.getVoiceDetailsIntent(dlg),
			null, this, null, Activity.RESULT_OK, null, null);
		for (int tries = 0; tries < 10; tries++)
			{
			if (resultState.get() != 0)
				break;
			CUtil.sleepMillis(500);
			}
		int res = resultState.get();
		resultState = null;
		// A result of 0 means no answer arrived within the ten tries. On both failure paths, the
		// earlier language selection stays in place.
		if (res == 0)
			{
			if (needStart)
				startVoiceInput(dlg, textTarget, scoreTarget, minConfidence);
			return "Unable to determine supported languages";
			}
		else if (res == -1)
			{
			if (needStart)
				startVoiceInput(dlg, textTarget, scoreTarget, minConfidence);
			return "Language not supported!"; 
			}
		return (needStart) ? startVoiceInput(dlg, textTarget, scoreTarget,
			minConfidence) : "";
		}

	/**
	 * Final receiver of the voice-details broadcast. It first looks for an exact, case-insensitive
	 * match of languageToCheck in the supported list, then compares languageToCheck with field 0
	 * of each entry split on '-'. The matched tag must also equal an available Locale written as
	 * language-country, such as "en-US"; that Locale becomes language and resultState is set to 1,
	 * otherwise to -1. A non-OK result code returns without signalling, so selectLanguage times
	 * out.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
		{
		if (getResultCode() != Activity.RESULT_OK)
			{
			return;
			}
		Bundle extras = getResultExtras(true);
		ArrayList<CharSequence> lang = extras.getCharSequenceArrayList(
			RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES);
		String comp = "";
		for (CharSequence s : lang)
			{
			if (s.toString().equalsIgnoreCase(languageToCheck))
				{
				// Ok, it's in the list!
				comp = s.toString();
				break;
				}
			}
		if (comp.equals(""))
			{
			// Try to match just the major language part.
			for (CharSequence s : lang)
				{
				String maj = CUtil.splitCharField(s.toString(), 0, '-');
				if (maj.equalsIgnoreCase(languageToCheck))
					{
					comp = s.toString();
					break;
					}
				}
			}
		if (!comp.equals(""))
			{
			// The supported-language tag alone is not used; only a platform Locale whose
			// language-country form equals it is accepted.
			Locale[] loc = Locale.getAvailableLocales();
			for (Locale l : loc)
				{
				String s = l.getLanguage();
				if (l.getCountry() != null)
					s = s + "-" + l.getCountry();
				if (s.equalsIgnoreCase(comp))
					{
					// Ok.
					language = l;
					languagePreference = comp;
					if (resultState != null)
						resultState.set(1);
					return;
					}
				}
			}
		// Not found or not supported.
		if (resultState != null)
			resultState.set(-1);
		return;
		}

	@Override
	public void onBeginningOfSpeech()
		{
		Log.d("KALIPSO", "onBeginningOfSpeech");
		}

	@Override
	public void onBufferReceived(byte[] buffer)
		{
		Log.d("KALIPSO", "onBufferReceived");
		}

	@Override
	public void onEndOfSpeech()
		{
		Log.d("KALIPSO", "onEndOfSpeech");
		// Marks the session as over, so a following error is treated as terminal.
		finished = true;
		}

	/**
	 * Audio, permission, network and server errors are only logged while listening, so continuous
	 * mode neither ends nor restarts on them. Client and busy errors leave finished unchanged.
	 * Once finished, a waiting blocking caller is released, and continuous mode stops, cancels and
	 * restarts the recognizer after 100 ms on the current form's handler.
	 */
	@Override
	public void onError(int error)
		{
		String message;
		switch (error)
			{
			case SpeechRecognizer.ERROR_AUDIO:
				message = "Audio recording error";
				if (listening)
					{
					Log.d("KALIPSO", "onErrorR:" + message);
					return;
					}
				finished = true;
				break;
			case SpeechRecognizer.ERROR_CLIENT:
				message = "Client side error";
				break;
			case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
				message = "Insufficient permissions";
				if (listening)
					{
					Log.d("KALIPSO", "onErrorR:" + message);
					return;
					}
				finished = true;
				break;
			case SpeechRecognizer.ERROR_NETWORK:
				message = "Network error";
				if (listening)
					{
					Log.d("KALIPSO", "onErrorR:" + message);
					return;
					}
				finished = true;
				break;
			case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
				finished = true;
				message = "Network timeout";
				break;
			case SpeechRecognizer.ERROR_NO_MATCH:
				finished = true;
				message = "No match";
				break;
			case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
				message = "RecognitionService busy";
				break;
			case SpeechRecognizer.ERROR_SERVER:
				message = "error from server";
				if (listening)
					{
					Log.d("KALIPSO", "onErrorR:" + message);
					return;
					}
				finished = true;
				break;
			case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
				message = "No speech input";
				finished = true;
				break;
			default:
				message = "Didn't understand, please try again.";
				finished = true;
			}
		Log.d("KALIPSO", "onError:" + message);
		// Passing nulls leaves lastResult empty, so recognizeBlocking returns "Nothing
		// recognized!" rather than waiting for its timeout.
		if (finished && (resultState != null))
			handleResults(null, null);
		if (listening && finished)
			{
			// Restart.
			final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
			if (language == null)
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,
					Locale.getDefault());
			else
				{
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE,
					languagePreference);
				}
			intent.putExtra("android.speech.extra.DICTATION_MODE", true);
			finished = false;
			// Stopping and cancelling before the delayed start resets the recognizer's session
			// before it listens again.
			recognizer.stopListening();
			recognizer.cancel();
			finished = false;
			CDadosCarregados.currentForm.uiHandler.postDelayed(new Runnable()
				{
				@Override
				public void run()
					{
					recognizer.startListening(intent);
					}
				}, 100);
			}
		}

	@Override
	public void onEvent(int eventType, Bundle params)
		{
		Log.d("KALIPSO", "onEvent:" + CUtil.intToText(eventType));
		}

	@Override
	public void onPartialResults(Bundle partialResults)
		{
		}

	@Override
	public void onReadyForSpeech(Bundle params)
		{
		Log.d("KALIPSO", "onReadyForSpeech");
		}

	/**
	 * After handing the results to handleResults, continuous mode starts a new session at once
	 * with the same intent settings, so listening goes on phrase after phrase until
	 * cancelListening clears listening.
	 */
	@Override
	public void onResults(Bundle results)
		{
		Log.d("KALIPSO", "onResults");
		ArrayList<String> candidates = results
			.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		float[] confidenceScores = results
			.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES);
		handleResults(candidates, confidenceScores);
		// Restart (if we are on listening mode)
		if (listening)
			{
			final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
			if (language == null)
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,
					Locale.getDefault());
			else
				{
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE,
					languagePreference);
				}
			intent.putExtra("android.speech.extra.DICTATION_MODE", true);
			finished = false;
			recognizer.startListening(intent);
			}
		}

	@Override
	public void onRmsChanged(float rmsdB)
		{
		Log.d("KALIPSO", "onRmsChanged");
		}

	public String cancelListening(final CMyFormDlg dlg)
		{
		// Does not release resources.
		listening = false;
		try
			{
			if (recognizer != null)
				CUtil.runOnUiThread(true, dlg.uiHandler, new UiAction()
					{
					@Override
					public void run()
						{
						recognizer.stopListening();
						recognizer.cancel();
						}
					});
			return "";
			}
		catch (Exception e)
			{
			return CUtil.exceptionMessage(e);
			}
		}

	/**
	 * Destroys the recognizer of the shared instance, which need not be this object, and ignores
	 * any exception from destroy. Clearing the shared reference makes the next initRecognizer
	 * build a new instance. It always returns "".
	 */
	public String releaseRecognizer()
		{
		if (CDadosCarregados.speechInputReceiver != null)
			{
			try
				{
				if (CDadosCarregados.speechInputReceiver.recognizer != null)
					{
					CDadosCarregados.speechInputReceiver.recognizer.destroy();
					CDadosCarregados.speechInputReceiver.recognizer = null;
					}
				}
			catch (Exception ignore)
				{
				}
			}
		// Drop the shared instance.
		CDadosCarregados.speechInputReceiver = null;
		return "";
		}

	}
